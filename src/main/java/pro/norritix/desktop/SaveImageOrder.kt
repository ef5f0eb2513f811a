package pro.norritix.desktop

import pro.norritix.shared.DeviceSync
import pro.norritix.shared.L
import pro.norritix.shared.SouverainsApi

// ================================================================
// saveImageOrder() — saving the new order of the images.
// On success other devices are notified; on failure a toast is shown.
// ================================================================

internal suspend fun saveImageOrder(me: String, perm: List<Int>) {
    // A perm of [1,0,2] is sent as "1,0,2".
    val result = SouverainsApi.updateImageOrder(me, perm.joinToString(","))
    if (result.isSuccess) DeviceSync.send("profile")
    else {
        // Failure only shows a toast; this function does not revert the local order.
        UiState.showToast(L("Couldn't save the new order"))
    }
}
