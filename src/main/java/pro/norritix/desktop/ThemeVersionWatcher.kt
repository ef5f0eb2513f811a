package pro.norritix.desktop

import kotlinx.coroutines.flow.FlowCollector
import pro.norritix.shared.NorritixSystems

/**
 * Suspends until the flow completes or the caller is cancelled, so launch it in its own coroutine.
 */
internal suspend fun watchTheme() {
	NorritixSystems.themeVersion.collect(
		ThemeVersionTick
	)
}

/** A theme change re-reads the default system's palette and takes over the engine's version. */
internal object ThemeVersionTick : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        BrandTheme.refresh()
        UiState.themeVersion = value
    }
}
