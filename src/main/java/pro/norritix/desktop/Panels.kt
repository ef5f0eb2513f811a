package pro.norritix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import pro.norritix.shared.L
import java.awt.FileDialog
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

/**
 * In-window modal: a dimmed scrim over the whole window (a click on it closes) and a centred
 * panel [width] dp wide with a title row and a close button. [fill] lets the panel take most of
 * the window height, so content using `weight` has room to grow.
 */
@Composable
fun ModalPanel(title: String, width: Int, fill: Boolean = false, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).plainClickable(onClick = onClose), Alignment.Center) {
        Column(
            Modifier.widthIn(max = width.dp).fillMaxWidth(0.94f).let { if (fill) it.fillMaxHeight(0.9f) else it }
                .clip(RoundedCornerShape(18.dp)).background(Brand.surfacePanel)
                // Swallows clicks so a click inside the panel does not reach the scrim.
                .plainClickable {}
                .padding(18.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Icon(Icons.Filled.Close, L("Close"), Modifier.size(22.dp).plainClickable(onClick = onClose), tint = Color.White.copy(alpha = 0.7f))
            }
            Spacer(Modifier.height(12.dp))
            content()
        }
    }
}

/** One-line text field in the panel style, with a placeholder while empty. */
@Composable
fun PanelField(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    Box(
        modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.08f))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        if (value.isEmpty()) Text(placeholder, color = Color.White.copy(alpha = 0.4f), fontSize = 15.sp)
        BasicTextField(
            value, onValueChange, Modifier.fillMaxWidth(), singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = 15.sp), cursorBrush = SolidColor(Brand.orange),
        )
    }
}

/** Full-width brand button; dimmed and inert while not [enabled]. */
@Composable
fun PanelButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    val fill = SurfaceInk.buttonFill(Brand.orange, Brand.yellow, Brand.surfacePanel)
    Text(
        text,
        Modifier.fillMaxWidth().clip(RoundedCornerShape(50))
            .background(if (enabled) fill else Color.White.copy(alpha = 0.10f))
            .plainClickable(enabled, onClick).padding(vertical = 12.dp),
        color = if (enabled) SurfaceInk.onTint(fill) else Color.White.copy(alpha = 0.35f),
        fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
    )
}

/** Image and file helpers shared by the dialogs: decoding, clipboard, file choosers, JPEG encoding. */
object Media {
    /** Decodes a Base64 image (any ImageIO format); null when it is not one. */
    fun decodeImage(b64: String): BufferedImage? = runCatching {
        ImageIO.read(ByteArrayInputStream(Base64.getMimeDecoder().decode(b64.substringAfter("base64,"))))
    }.getOrNull()

    /** Puts [img] on the system clipboard; false when there is no clipboard (headless) or it is busy. */
    fun copyImageToClipboard(img: BufferedImage): Boolean = runCatching {
        if (GraphicsEnvironment.isHeadless()) return false
        val t = object : Transferable {
            override fun getTransferDataFlavors() = arrayOf(DataFlavor.imageFlavor)
            override fun isDataFlavorSupported(f: DataFlavor) = f == DataFlavor.imageFlavor
            override fun getTransferData(f: DataFlavor): Any =
                if (f == DataFlavor.imageFlavor) img else throw UnsupportedFlavorException(f)
        }
        Toolkit.getDefaultToolkit().systemClipboard.setContents(t, null)
        true
    }.getOrDefault(false)

    /** Native save dialog on the Swing thread; null when cancelled or headless. */
    suspend fun chooseSaveFile(title: String, defaultName: String?): File? {
        if (GraphicsEnvironment.isHeadless()) return null
        return withContext(Dispatchers.Swing) {
            val fd = FileDialog(null as Frame?, title, FileDialog.SAVE)
            if (defaultName != null) fd.file = defaultName
            fd.isVisible = true
            val name = fd.file ?: return@withContext null
            File(fd.directory, name)
        }
    }

    /** Native open dialog (several files) on the Swing thread; empty when cancelled or headless. */
    fun chooseOpenFiles(title: String): List<File> {
        if (GraphicsEnvironment.isHeadless()) return emptyList()
        var picked = emptyList<File>()
        val ask = {
            val fd = FileDialog(null as Frame?, title, FileDialog.LOAD)
            fd.isMultipleMode = true
            fd.isVisible = true
            picked = fd.files.toList()
        }
        if (java.awt.EventQueue.isDispatchThread()) ask() else java.awt.EventQueue.invokeAndWait(ask)
        return picked
    }

    /** Scales [img] so its longer side is at most [maxSide], then JPEG-encodes it at [quality] as Base64. */
    fun toNorritixJpegBase64(img: BufferedImage, maxSide: Int, quality: Float): String {
        val scale = minOf(1.0, maxSide.toDouble() / maxOf(img.width, img.height))
        val w = maxOf(1, (img.width * scale).toInt())
        val h = maxOf(1, (img.height * scale).toInt())
        // JPEG has no alpha, so the image is redrawn onto an RGB canvas (white under transparency).
        val rgb = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = rgb.createGraphics()
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(img, 0, 0, w, h, java.awt.Color.WHITE, null)
        g.dispose()
        val out = ByteArrayOutputStream()
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        ImageIO.createImageOutputStream(out).use { ios ->
            writer.output = ios
            val p = writer.defaultWriteParam
            p.compressionMode = ImageWriteParam.MODE_EXPLICIT
            p.compressionQuality = quality.coerceIn(0f, 1f)
            writer.write(null, IIOImage(rgb, null, null), p)
        }
        writer.dispose()
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }
}
