package pro.norritix.desktop

import androidx.compose.runtime.MutableState

internal class CreateMeetingDialogToggle(
    private val sel: Boolean,
    private val t: Triple<String, String, String>,
    private val selectedDelegate: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() = toggle()
    private fun toggle() {
            // sel is the current state, so true removes t.first and false adds it; sets ignore
            // duplicates.
            selectedDelegate.value =
                if (sel) selectedDelegate.value - t.first else selectedDelegate.value + t.first
        }
}
