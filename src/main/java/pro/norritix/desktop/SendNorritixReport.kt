package pro.norritix.desktop

import pro.norritix.shared.Identity
import pro.norritix.shared.L
import pro.norritix.shared.SouverainsApi

/**
 * Reports a norritix; shows a toast if the report could not be sent.
 */
internal suspend fun sendNorritixReport(
    norritixId: String,
    reason: String,
) {
    // The caller's own id goes first, the reported id second. Only a failure is shown; success
    // shows nothing.
    SouverainsApi.reportNorritix(Identity.norritixId(), norritixId, reason)
        .also { result ->
            result.exceptionOrNull()?.let { e ->
                UiState.showToast(L("Could not send the report: {0}", e.message))
            }
        }
}
