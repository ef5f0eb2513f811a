/*
 * Keeps ShareFrame in step with the four window and screen share flows, showing a window, showing
 * a screen or hiding the frame on each change.
 */
package pro.norritix.desktop

import kotlinx.coroutines.flow.combine

import pro.norritix.shared.CallManager
import pro.norritix.shared.GroupCallManager

/**
 * combine emits nothing until each of the four flows has produced at least one value.
 */
internal suspend fun collectShareFrame() {
    // A one-to-one call's share takes precedence over the group call's share.
    combine(
        CallManager.sharedWindow,
        CallManager.sharedScreen,
        GroupCallManager.sharedWindow,
        GroupCallManager.sharedScreen,
    ) { callW, callS, groupW, groupS -> if (callW != null || callS != null) callW to callS else groupW to groupS }
        .collect { (w, s) ->
            when {
                // Within the chosen pair a window beats a screen; with the call sharing nothing
                // and the group sharing both, the group's window is shown.
                w != null -> ShareFrame.show(w)
                s != null -> ShareFrame.showScreen(s)
                else -> ShareFrame.hide()
            }
        }
}
