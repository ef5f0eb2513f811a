package pro.norritix.shared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Keeps my linked devices in step: [send] relays `sync` {topic} to my own id, and a `sync` "profile" from my
 * own id makes this device re-read my profile from the server.
 */
object DeviceSync {
    private var job: Job? = null

    /** Tells my other devices that [topic] changed here. */
    fun send(topic: String) = SignalingClient.send(Identity.norritixId(), "sync", JSONObject().put("topic", topic))

    internal fun start(scope: CoroutineScope) {
        if (job?.isActive == true) return
        job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            SignalingClient.signals.collect { s ->
                val me = Identity.norritixId()
                if (s.type == "sync" && s.from == me && s.data.optString("topic") == "profile") {
                    SouverainsApi.getNorritix(me, me)
                        .onSuccess { Identity.setProfile(it.accountName, it.aboutMe, it.imageBase64) }
                        .onFailure { Log.w("DeviceSync", "profile re-read failed: $it") }
                }
            }
        }
    }

    internal fun stop() { job?.cancel(); job = null }
}
