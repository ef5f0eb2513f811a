package pro.norritix.shared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Runs the engine for the linked identity: the connection to the default system and every manager. */
object Engine {
    private var scope: CoroutineScope? = null

    /** Starts everything; does nothing while already running. */
    @Synchronized fun start() {
        if (scope != null) return
        val s = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = s
        val url = NorritixSystems.defaultSystem().url
        SouverainsApi.baseUrl = url
        // the managers subscribe to the signals before the connection delivers the events queued for me
        FriendManager.start(s)
        ChatManager.start(s)
        GroupManager.start(s)
        CallManager.start(s)
        GroupCallManager.start(s)
        DeviceSync.start(s)
        SignalingClient.connect(url, Identity.norritixId(), Identity.name())
        s.launch {
            SouverainsApi.publishProfile(Identity.norritixId(), Identity.name(), Identity.aboutMe(),
                Identity.imageBase64(), Identity.publicKey()).onFailure { Log.w("Engine", "publish: ${it.message}") }
        }
    }

    /** Stops everything and resets the managers; [start] may be called again. */
    @Synchronized fun stop() {
        val s = scope ?: return
        scope = null
        DeviceSync.stop()
        GroupCallManager.stop()
        CallManager.stop()
        GroupManager.stop()
        ChatManager.stop()
        FriendManager.stop()
        SignalingClient.disconnect()
        s.cancel()
    }
}
