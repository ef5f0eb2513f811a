package pro.norritix.desktop

import androidx.compose.runtime.MutableState

internal class FriendChecklistToggle(
    private val isSelected: Boolean,
    private val friend: Triple<String, String, String>,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() = toggle()
    private fun toggle() {
            // isSelected is the current state, so true removes friend.first and false adds it; sets ignore
            // duplicates.
            selected.value =
                if (isSelected) selected.value - friend.first else selected.value + friend.first
        }
}
