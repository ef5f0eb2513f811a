package pro.norritix.desktop

import kotlinx.coroutines.delay

/**
 * After 3.5 s this clears whatever toast is showing, even one set during the wait.
 */
internal suspend fun clearToastAfterDelay() {
    delay(3500)
    UiState.toast = null
}
