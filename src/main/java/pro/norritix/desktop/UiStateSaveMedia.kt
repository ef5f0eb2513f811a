package pro.norritix.desktop

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.norritix.shared.L

/** Resolves the actual file, asks where to save, copies it. */
internal suspend fun saveMediaFile(m: UiMessage) {
    val f: File = MediaExport.prepare(m) ?: run {
        UiState.showToast(L("File not available"))
        return
    }
    val target = Media.chooseSaveFile(L("Save"), f.name) ?: return  // cancelled
    withContext(Dispatchers.IO) {
        // The result leaves the IO context as a Result, so the toasts run on the caller's context.
        // An existing target is replaced.
        runCatching { f.copyTo(target, overwrite = true) }
    }.onSuccess {
        UiState.showToast(L("Saved"))
    }.onFailure {
        UiState.showToast(L("Could not save the file"))
    }
}

/** Fetches a document message into the export folder and puts the file on the clipboard. */
internal suspend fun copyDocument(m: UiMessage) = copyFileOf(m, L("Could not copy the document"))

/** Puts the file of a video message on the clipboard. */
internal suspend fun copyVideo(m: UiMessage) = copyFileOf(m, L("Could not copy the video"))

private suspend fun copyFileOf(m: UiMessage, failed: String) {
    val f = MediaExport.prepare(m)
    val ok = f != null && runCatching {
        val files = object : Transferable {
            override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
            override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
            override fun getTransferData(flavor: DataFlavor): Any =
                if (flavor == DataFlavor.javaFileListFlavor) listOf(f) else throw UnsupportedFlavorException(flavor)
        }
        Toolkit.getDefaultToolkit().systemClipboard.setContents(files, null)
    }.isSuccess
    UiState.showToast(if (ok) L("Copied") else failed)
}
