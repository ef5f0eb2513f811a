/*
 * Mirrors every group call remote-cameras value into UiState.groupRemoteCameras while collection
 * runs.
 */
package pro.norritix.desktop

import pro.norritix.shared.GroupCallManager

internal suspend fun collectGroupRemoteCameras() {
    GroupCallManager.remoteCameras.collect { UiState.groupRemoteCameras = it }
}
