package pro.norritix.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.awt.image.BufferedImage

/**
 * QR code : la chaîne est encodée par ZXing en modules noirs sur fond blanc,
 * puis rastérisée en [ImageBitmap].
 */
fun qrBitmap(text: String, size: Int = 220): ImageBitmap {
    // The margin is one module of quiet zone; level M recovers about 15 % of damaged codewords.
    val matrix = QRCodeWriter().encode(
        text, BarcodeFormat.QR_CODE, size, size,
        mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M),
    )
    val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until size) for (x in 0 until size) {
        // Set bits are dark modules (black); all other pixels are white.
        img.setRGB(x, y, if (matrix.get(x, y)) 0x000000 else 0xFFFFFF)
    }
    return img.toComposeImageBitmap()
}
