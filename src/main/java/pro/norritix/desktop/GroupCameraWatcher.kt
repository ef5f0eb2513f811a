/*
 * Mirrors every group-call camera-on value into UiState.groupCameraOn while collection runs.
 */
package pro.norritix.desktop

import pro.norritix.shared.GroupCallManager

internal suspend fun collectGroupCamera() {
    GroupCallManager.cameraOn.collect { UiState.groupCameraOn = it }
}
