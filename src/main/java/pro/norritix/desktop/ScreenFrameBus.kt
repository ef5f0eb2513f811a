package pro.norritix.desktop

import java.awt.image.BufferedImage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The latest frame of my own screen share (null: not sharing), for the views that preview it. */
object ScreenFrameBus {
    private val frames = MutableStateFlow<BufferedImage?>(null)
    val screen: StateFlow<BufferedImage?> get() = frames

    fun publish(frame: BufferedImage?) { frames.value = frame }
}
