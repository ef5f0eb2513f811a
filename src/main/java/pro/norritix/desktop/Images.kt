/*
 * Turns a Base64 string into a Compose ImageBitmap. The result is cached per string value, so
 * recomposition does not decode it again.
 */
package pro.norritix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.util.Base64
import org.jetbrains.skia.Image

@Composable
fun rememberBase64Image(b64: String?): ImageBitmap? {
    return remember(b64) {
        // Null, empty or undecodable input all give null instead of an error.
        if (b64 == null || b64.isEmpty()) {
            return@remember null
        }
        try {
            Image.makeFromEncoded(Base64.getDecoder().decode(b64)).toComposeImageBitmap()
        } catch (e: Throwable) {
            null
        }
    }
}
