/*
 * Fetches a preview image for one source only when called, through a suspending call whose result
 * may be null.
 */
package pro.norritix.desktop

import java.awt.image.BufferedImage
import pro.norritix.shared.DesktopSources

/**
 * On-demand thumbnail load for a single source.
 */
internal suspend fun loadThumbnail(src: DesktopSources.Source) = ThumbnailLoader(src).load()

internal class ThumbnailLoader(private val src: DesktopSources.Source) {
    suspend fun load(): BufferedImage? = DesktopSources.thumbnail(src)
}
