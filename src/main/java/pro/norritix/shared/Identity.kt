/*
 * Keeps my identity and preferences as one JSON object, read from identity.json on the first doc
 * call and cached for later reads. Writes go through update or create, which change the cached
 * object and write the whole of it back, so cache and file stay equal. Preferences live in a
 * nested prefs object, and each getter falls back to a default when the key is missing or has
 * another type.
 */
package pro.norritix.shared

import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * My own identity and display preferences, persisted in identity.json. Read on first use (so
 * norritix.home may be set before) and cached.
 */
object Identity {
    private val file = JsonFile("identity.json")
    /**
     * Null only before the first read; clearAll sets an empty object, so the deleted file is not
     * read again.
     */
    private var cached: JSONObject? = null

    val hasProfileFlow: MutableStateFlow<Boolean> = MutableStateFlow(false)

    @Synchronized
    private fun doc(): JSONObject = cached ?: file.readObject().also {
        cached = it
        // Set on the first read, so collectors see whether a stored identity exists.
        hasProfileFlow.value = it.optString("norritixId").isNotEmpty()
    }

    @Synchronized
    private fun update(change: JSONObject.() -> Unit) {
        val d = doc()
        d.change()
        file.write(d)
    }

    private fun pref(key: String): Any? = doc().optJSONObject("prefs")?.opt(key)
    private fun setPref(key: String, value: Any) = update {
        // Creates the prefs object on first use and keeps the other preferences in it.
        put("prefs", (optJSONObject("prefs") ?: JSONObject()).put(key, value))
    }

    fun hasProfile(): Boolean = doc().optString("norritixId").isNotEmpty()
    fun norritixId(): String = doc().optString("norritixId")
    fun name(): String = doc().optString("name")
    fun aboutMe(): String = doc().optString("aboutMe")
    fun imageBase64(): String? = doc().optString("imageBase64").ifEmpty { null }
    fun publicKey(): String = doc().optString("publicKey")

    /** Stores a new identity (linking: the phone's [publicKey]; a test identity: a fresh one) and raises hasProfileFlow. */
    @Synchronized
    fun create(norritixId: String, name: String, aboutMe: String = "", imageBase64: String? = null, publicKey: String? = null) {
        // The random 32 bytes are used, Base64-encoded, only when no publicKey is given.
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val d = JSONObject().put("norritixId", norritixId).put("name", name).put("aboutMe", aboutMe)
            .put("imageBase64", imageBase64).put("publicKey", publicKey ?: Base64.getEncoder().encodeToString(key))
        file.write(d)
        cached = d
        hasProfileFlow.value = true
    }

    /** Changes my own profile; NorritixSystems.identityProfileChanged emits. */
    fun setProfile(name: String, aboutMe: String, imageBase64: String?) {
        update { put("name", name).put("aboutMe", aboutMe).put("imageBase64", imageBase64) }
        // Notified after the write, so listeners reading Identity get the new values.
        NorritixSystems.notifyProfileChanged()
    }

    fun friendsListView(): Boolean = pref("friendsListView") as? Boolean ?: true
    fun audioBeforeVideo(): Boolean = pref("audioBeforeVideo") as? Boolean ?: false
    /**
     * Read as Number, since the parsed value need not be an Int.
     */
    fun friendNameTapAction(): Int = (pref("friendNameTapAction") as? Number)?.toInt() ?: 0
    fun singleCardView(): Boolean = pref("singleCardView") as? Boolean ?: false
    fun setFriendsListView(v: Boolean) = setPref("friendsListView", v)
    fun setAudioBeforeVideo(v: Boolean) = setPref("audioBeforeVideo", v)
    fun setFriendNameTapAction(v: Int) = setPref("friendNameTapAction", v)
    fun setSingleCardView(v: Boolean) = setPref("singleCardView", v)

    /** Forgets the identity and its preferences. */
    @Synchronized
    fun clearAll() {
        file.delete()
        cached = JSONObject()
        hasProfileFlow.value = false
    }
}
