package pro.norritix.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import pro.norritix.shared.CallManager
import pro.norritix.shared.GroupCallManager

/** Rings while a one-to-one or a group call rings here; rings back while my one-to-one call rings there. */
object Doorbell {
    /** Once, at start-up. */
    fun install() {
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            launch {
                CallManager.outgoing.map { it != null }.distinctUntilChanged()
                    .collect { calling -> if (calling) ToneLoop.ringback() else ToneLoop.stopRingback() }
            }
            combine(CallManager.incoming, GroupCallManager.incoming) { call, group -> call != null || group != null }
                .distinctUntilChanged()
                .collect { ringing -> if (ringing) ToneLoop.ring() else ToneLoop.stopRing() }
        }
    }
}
