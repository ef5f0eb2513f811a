package pro.norritix.desktop

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.norritix.shared.L

/** Resolves the actual file, asks where to save, copies it. */
internal suspend fun saveMedia(m: UiMessage) {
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
