/*
 * Mirrors every value of the call's remote screen-sharing flow into
 * UiState.callRemoteScreenSharing.
 */
package pro.norritix.desktop

import pro.norritix.shared.CallManager

internal suspend fun collectRemoteScreenSharing() {
    CallManager.remoteScreenSharing.collect { UiState.callRemoteScreenSharing = it }
}
