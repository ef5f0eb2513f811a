/*
 * While a live location share stays active, a loop on the main dispatcher sends the desktop's
 * position through ChatManager about every 20 seconds. Calling start cancels any earlier loop
 * first, so only one runs at a time. The loop ends when the share is cleared, has passed its end
 * time, or is replaced by a share with another message id.
 */
package pro.norritix.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.norritix.shared.ChatManager

object LiveLocation {
    /**
     * SupervisorJob keeps the scope usable after a failed loop, so later start calls can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null

    fun start() {
        job?.cancel()
        job =
            scope.launch {
                while (true) {
                    val s = ChatManager.liveShare.value ?: break
                    // Converted to seconds so it can be compared with until.
                    val now = System.currentTimeMillis() / 1000.0
                    if (now >= s.until) {
                        ChatManager.stopLiveLocation()
                        break
                    }
                    delay(20_000)
                    val current = ChatManager.liveShare.value
                    // The share was cleared or replaced during the wait.
                    if (current?.msgId != s.msgId) break
                    val loc = DesktopLocation.current()
                    if (loc is DesktopLocation.Result.Found) {
                        // Re-check share is still active right before sending
                        val latest = ChatManager.liveShare.value
                        if (latest?.msgId == s.msgId) {
                            ChatManager.pushLiveLocation(loc.latitude, loc.longitude)
                        }
                    }
                }
            }
    }
}
