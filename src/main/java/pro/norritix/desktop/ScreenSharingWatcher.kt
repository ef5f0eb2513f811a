/*
 * Mirrors every value of the call's own screen-sharing flow into UiState.callScreenSharing.
 */
package pro.norritix.desktop

import pro.norritix.shared.CallManager

internal suspend fun collectScreenSharing() {
    CallManager.sharingScreen.collect { UiState.callScreenSharing = it }
}
