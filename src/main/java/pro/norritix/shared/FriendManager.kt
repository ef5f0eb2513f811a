/*
 * Keeps friends, my waiting requests, requests waiting for my answer, my aliases and permanently
 * blocked ids in memory, saves them to friends.json and exchanges friend.* signals with peers. A
 * local action updates state inside change, which saves and republishes, and then signals the
 * peer; incoming friend.* signals go through receive, which applies the matching update on this
 * side. publish merges people with aliases, online presence and ChatManager's unread counts into
 * the friends flow, and reruns whenever presence or unread change. Server fetches only run after
 * start, because they launch in the scope that start creates.
 */
package pro.norritix.shared

import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.json.JSONArray
import org.json.JSONObject
import pro.norritix.shared.SouverainsApi.NorritixProfile

/** Friends and chat requests (friends.json); my requests still waiting are listed with active = false. */
object FriendManager {
    private const val TAG = "FriendManager"
    private val file = JsonFile("friends.json")
    private val lock = Any()
    /** Friends and my waiting requests (by account name), my aliases for them, ids blocked for good. */
    private var people = listOf<NorritixProfile>()
    private var aliases = mapOf<String, String>()
    private var blocked = setOf<String>()
    /**
     * The child scope created by start; it is null before start and after stop, which is also what
     * stops start from running twice.
     */
    private var scope: CoroutineScope? = null
    private val _friends = MutableStateFlow<List<NorritixProfile>>(emptyList())
    private val _pendingIn = MutableStateFlow<List<ChatRequest>>(emptyList())

    /** Friends (name = my alias, else account name) with presence and unread count. */
    val friends: StateFlow<List<NorritixProfile>> = _friends
    /** Chat requests waiting for my answer. */
    val pendingIn: StateFlow<List<ChatRequest>> = _pendingIn

    /** Display name of a friend, or null. */
    fun nameOf(norritixId: String): String? = people.find { it.uuid == norritixId }?.let { aliases[it.uuid] ?: it.accountName }
    /**
     * Only accepted friends count; my own waiting requests are in people with active = false.
     */
    internal fun isFriend(id: String) = people.any { it.uuid == id && it.active }
    /**
     * True for friends, for my waiting requests and for requests waiting for my answer.
     */
    internal fun knows(id: String) = people.any { it.uuid == id } || _pendingIn.value.any { it.norritixId == id }
    internal fun isBlocked(id: String) = id in blocked

    fun start(scope: CoroutineScope) {
        if (this.scope != null) return
        load()
        // A SupervisorJob parented to the caller's job, so one failing collector does not cancel
        // the others, and cancelling this scope in stop leaves the caller's scope running.
        val s = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
        this.scope = s
        // Starting undispatched makes the collector subscribe before start returns.
        s.launch(start = CoroutineStart.UNDISPATCHED) {
            // Each signal is handled inside runCatching, so one malformed message does not end the
            // collection.
            SignalingClient.signals.collect { if (it.type.startsWith("friend.")) runCatching { receive(it) }.onFailure(::warn) }
        }
        // Presence and unread changes republish the friends flow without saving.
        s.launch { SignalingClient.online.collect { publish() } }
        s.launch { ChatManager.unread.collect { publish() } }
    }

    fun stop() {
        scope?.cancel(); scope = null
        // This clears memory only; friends.json keeps its contents for the next load.
        people = emptyList(); aliases = emptyMap(); blocked = emptySet()
        _pendingIn.value = emptyList(); publish()
    }

    /** Asks [id] for a chat; listed as waiting until they accept. */
    fun request(id: String, name: String) {
        // Requests to myself or to an active friend are ignored.
        if (id == Identity.norritixId() || isFriend(id)) return
        // If they already asked me, asking them back accepts their request instead of sending a
        // second one.
        if (_pendingIn.value.any { it.norritixId == id }) return acceptChatRequest(id, name)
        // Any existing entry for the id is replaced by an inactive one, so repeating a request
        // does not duplicate it.
        change { people = without(id) + NorritixProfile(id, name, active = false, since = now()) }
        SignalingClient.send(id, "friend.request", myCard())
        fetch(id)
    }

    fun acceptChatRequest(id: String, name: String) {
        // When no request is waiting, the given name and an empty about text are used.
        val r = _pendingIn.value.find { it.norritixId == id }
        change {
            dropRequest(id)
            people = without(id) +
                NorritixProfile(id, r?.name ?: name, aboutMe = r?.status ?: "", since = now())
        }
        // The accept carries my name and about text, which the peer uses to activate me.
        SignalingClient.send(id, "friend.accept", myCard())
        fetch(id)
    }

    fun declineChatRequest(id: String, name: String) = answer(id, name, "friend.decline")

    /** Refuses the request; a [permanent] block also drops every later request from that id. */
    fun blockChatRequest(id: String, name: String, permanent: Boolean) {
        // The block goes through change so it is saved; answer itself only drops the request.
        if (permanent) change { blocked = blocked + id }
        answer(id, name, "friend.block")
    }

    /** Re-reads every friend's profile from the server. */
    fun refresh() = people.forEach { fetch(it.uuid) }

    /** Sets my own name for a friend; "" goes back to their account name. */
    fun setFriendName(id: String, name: String) = change {
        // Blank names remove the alias, and others are stored trimmed; for example "  Bob "
        // becomes "Bob".
        aliases = if (name.isBlank()) aliases - id else aliases + (id to name.trim())
    }

    /** Ends the friendship here and at the peer. */
    fun unfriend(id: String) {
        // My alias is removed along with the friend, and the peer removes me when it receives
        // friend.unfriend.
        change { people = without(id); aliases = aliases - id }
        SignalingClient.send(id, "friend.unfriend")
    }

    private fun receive(s: Signal) {
        val id = s.from
        // The name in the sender's card wins; an empty one falls back to the signal's sender name.
        val name = s.data.optString("name").ifEmpty { s.fromName }
        val about = s.data.optString("about")
        val known = people.find { it.uuid == id }
        when (s.type) {
            "friend.request" -> when {
                // Requests from blocked ids are dropped without any answer.
                id in blocked -> Log.i(TAG, "request from blocked $id dropped")
                // An active friend asking again is accepted again, so their waiting entry on their
                // side turns active.
                known?.active == true -> SignalingClient.send(id, "friend.accept", myCard())
                // Both sides asked each other, so my waiting request is activated and theirs
                // accepted.
                known != null -> { activate(id, name, about); SignalingClient.send(id, "friend.accept", myCard()) }
                else -> {
                    // dropRequest runs first, so one request is kept per id and a repeated request
                    // replaces the older one.
                    change { dropRequest(id); _pendingIn.value += ChatRequest(id, name, about, now()) }
                    // The banner uses the requester's id as both conversation key and sender id,
                    // with no group.
                    ChatNotifier.post(id, name, L("wants to chat with you"), null, id)
                }
            }
            "friend.accept" -> if (known != null && !known.active) { activate(id, name, about); fetch(id) }
            "friend.decline", "friend.block" -> if (known != null && !known.active) {
                // Only my own waiting request is removed; a decline or block from an active friend
                // changes nothing.
                change { people = without(id) }
                // The notice uses my alias when one is set, otherwise the stored account name.
                ChatManager.notice(L("{0} declined your chat request", aliases[id] ?: known.accountName))
            }
            "friend.unfriend" -> change { people = without(id); aliases = aliases - id }
        }
    }

    private fun activate(id: String, name: String, about: String) = change {
        // The entry keeps its uuid and since time, while name and about text are taken from the
        // peer's card.
        people = people.map { if (it.uuid == id) it.copy(accountName = name, aboutMe = about, active = true) else it }
    }

    private fun answer(id: String, name: String, type: String) {
        // The request is dropped without adding the person to people.
        change { dropRequest(id) }
        SignalingClient.send(id, type)
        Log.i(TAG, "$type $name")
    }

    private fun without(id: String) = people.filter { it.uuid != id }
    private fun dropRequest(id: String) { _pendingIn.value = _pendingIn.value.filter { it.norritixId != id } }

    private fun fetch(id: String) {
        // Does nothing while stopped, since scope is null then.
        scope?.launch {
            SouverainsApi.getNorritix(id, Identity.norritixId()).onSuccess { p ->
                change {
                    // Only an entry that is still present gets updated, so a reply arriving after
                    // unfriend adds nobody back.
                    people = people.map { if (it.uuid != id) it else it.copy(accountName = p.accountName, aboutMe = p.aboutMe, imageBase64 = p.imageBase64) }
                }
            }.onFailure(::warn)
        }
    }

    private fun warn(e: Throwable) = Log.w(TAG, e.toString())
    /**
     * My card: the name and about text sent with requests and accepts.
     */
    private fun myCard() = JSONObject().put("name", Identity.name()).put("about", Identity.aboutMe())
    private fun now() = System.currentTimeMillis()

    /** Changes the state, persists it, publishes the flows. */
    private fun change(block: () -> Unit) = synchronized(lock) { block(); save(); publish() }

    /**
     * The friends flow is rebuilt from people each time, so aliases, presence and unread counts
     * stay out of people and friends.json.
     */
    private fun publish() {
        val online = SignalingClient.online.value
        val unread = ChatManager.unread.value
        // Unread counts are looked up by uuid, and a uuid with no entry gets 0.
        _friends.value = people.map { p ->
            p.copy(name = aliases[p.uuid] ?: p.accountName, unread = unread[p.uuid] ?: 0,
                presence = if (p.uuid in online) SouverainsApi.Presence.ONLINE else SouverainsApi.Presence.OFFLINE)
        }
    }

    private fun load() = synchronized(lock) {
        val o = file.readObject()
        // uuid is required, since getString throws without it. An empty image reads back as null,
        // which matches save writing null as "".
        people = objects(o.optJSONArray("friends")).map {
            NorritixProfile(it.getString("uuid"), it.optString("name"), imageBase64 = it.optString("image").ifEmpty { null },
                aboutMe = it.optString("about"), active = it.optBoolean("active"), since = it.optLong("since"))
        }
        // Missing aliases or blocked sections load as empty.
        aliases = o.optJSONObject("aliases")?.let { a -> a.keySet().associateWith { a.getString(it) } } ?: emptyMap()
        blocked = o.optJSONArray("blocked")?.let { a -> (0 until a.length()).map(a::getString).toSet() } ?: emptySet()
        _pendingIn.value = objects(o.optJSONArray("pendingIn")).map {
            ChatRequest(it.getString("id"), it.optString("name"), it.optString("about"), it.optLong("at"))
        }
        // Publishing right after loading lets the flows show the saved friends before any signal
        // arrives.
        publish()
    }

    /**
     * The account name is saved, not the alias-based display name; aliases are kept in their own
     * object.
     */
    private fun save() = file.write(JSONObject()
        .put("friends", JSONArray(people.map {
            JSONObject().put("uuid", it.uuid).put("name", it.accountName).put("image", it.imageBase64 ?: "")
                .put("about", it.aboutMe).put("active", it.active).put("since", it.since)
        }))
        .put("aliases", JSONObject(aliases))
        .put("blocked", JSONArray(blocked))
        .put("pendingIn", JSONArray(_pendingIn.value.map {
            JSONObject().put("id", it.norritixId).put("name", it.name).put("about", it.status).put("at", it.at)
        })))

    /**
     * Every entry must be an object, since getJSONObject throws otherwise; a missing array gives
     * an empty list.
     */
    private fun objects(a: JSONArray?): List<JSONObject> = if (a == null) emptyList() else (0 until a.length()).map(a::getJSONObject)
}
