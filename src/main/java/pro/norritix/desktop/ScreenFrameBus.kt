package pro.norritix.desktop

import java.awt.image.BufferedImage
import kotlinx.coroutines.flow.StateFlow
import pro.norritix.shared.CallMedia

/** The latest frame of my own screen share (null: not sharing), for the views that preview it. */
object ScreenFrameBus {
    val screen: StateFlow<BufferedImage?> get() = CallMedia.localScreenFrames
}
