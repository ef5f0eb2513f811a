package pro.norritix.desktop

import pro.norritix.shared.NorritixSystems

/**
 * Suspends until the flow completes or the caller is cancelled, so launch it in its own coroutine.
 */
internal suspend fun watchTheme() {
	NorritixSystems.themeVersion.collect(
		ThemeVersionTick
	)
}
