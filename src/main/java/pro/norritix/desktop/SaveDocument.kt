package pro.norritix.desktop

import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import pro.norritix.shared.Identity
import pro.norritix.shared.L
import pro.norritix.shared.SouverainsApi

/** Fetch a file/document message into a desktop save dialog. */
private suspend fun saveDocument(id: String, m: UiMessage) {
    val doc = withContext(Dispatchers.IO) { SouverainsApi.getChatDoc(id, Identity.norritixId()) }
        .getOrElse { UiState.showToast(L("Document not available")); return }
    val (b64, _) = doc
    // Cancelling the dialog yields null, so nothing is written.
    val file = Media.chooseSaveFile(L("Save document"), m.docName) ?: return
    file.writeBytes(Base64.getDecoder().decode(b64))
}
