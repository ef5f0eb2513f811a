/*
 * Holds the active palette as Compose state, so composables reading it recompose when refresh
 * swaps it for the palette of the null system id. palette resolves a palette for any given system
 * id.
 */
package pro.norritix.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pro.norritix.shared.NorritixSystems

internal object BrandTheme {
    var current by mutableStateOf(SystemPalette.norritixBlue)
        private set

    fun refresh() {
        current = SystemPalette.forHex(NorritixSystems.colorHexFor(null))
    }

    fun palette(systemId: String?): SystemPalette =
        SystemPalette.forHex(NorritixSystems.colorHexFor(systemId))
}
