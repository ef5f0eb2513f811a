/*
 * Fetches screens first and then windows, one after the other, and returns both lists as one pair.
 */
package pro.norritix.desktop

import pro.norritix.shared.DesktopSources

/**
 * Lists the available screens and windows.
 */
internal suspend fun loadSources() = SourcesLoader().load()

internal class SourcesLoader {
    suspend fun load(): Pair<List<DesktopSources.Source>, List<DesktopSources.Source>> =
        DesktopSources.screens() to DesktopSources.windows()
}
