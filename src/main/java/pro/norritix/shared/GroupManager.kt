/*
 * Keeps the in-memory lists of groups and pending invitations as state flows, filled from
 * SouverainsApi and refreshed by group signals. start cancels any earlier collector, stores the
 * scope, subscribes to signals whose type begins with "group." and loads both lists. stop clears
 * both lists and the scope, and from then on every action is dropped with a warning. Each public
 * action runs through act on the stored scope: it calls the API, records a HistoryStore line on
 * success, and usually ends with reload. onSignal records history, reloads, then emits on
 * membersChanged or memberJoined.
 */
package pro.norritix.shared

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Groups and meetings I belong to, and the invitations waiting for my answer. The server holds the groups:
 * they are reloaded on [load] and on every `group.*` event; nothing of theirs is persisted here. Actions are
 * called from UI code: each runs on the engine scope and reloads the groups afterwards.
 */
object GroupManager {
    private const val TAG = "GroupManager"
    /**
     * Replaced wholesale by reload; create and ending also patch it locally on success so the
     * change shows before the reload returns.
     */
    private val _groups = MutableStateFlow<List<SouverainsApi.GroupProfile>>(emptyList())
    val groups: StateFlow<List<SouverainsApi.GroupProfile>> = _groups
    /**
     * At most one entry per groupId: a group.invite signal replaces the earlier entry for its
     * group, and dropInvite removes by groupId.
     */
    private val _invites = MutableStateFlow<List<GroupInvite>>(emptyList())
    val invites: StateFlow<List<GroupInvite>> = _invites
    /**
     * With collectors present, emit suspends only once 64 values are waiting; with no collector
     * the value is not kept.
     */
    private val _membersChanged = MutableSharedFlow<Int>(extraBufferCapacity = 64)
    /** Id of a group whose members changed. */
    val membersChanged: SharedFlow<Int> = _membersChanged
    private val _memberJoined = MutableSharedFlow<MemberJoin>(extraBufferCapacity = 64)
    val memberJoined: SharedFlow<MemberJoin> = _memberJoined

    @Volatile private var scope: CoroutineScope? = null
    private var job: Job? = null
    /**
     * Serialises reload, so overlapping refreshes from actions and signals run one at a time.
     */
    private val reloading = Mutex()

    /**
     * Searches the current snapshot only, so it gives null for a group not yet loaded or already
     * removed locally.
     */
    fun byId(groupId: Int): SouverainsApi.GroupProfile? = _groups.value.firstOrNull { it.id == groupId }

    /** Reloads the groups and my open invitations from the server. */
    fun load() = act {
        reload()
        // On failure the previous invitation list stays as it was.
        SouverainsApi.getInvites(me()).onSuccess { _invites.value = it }.onFailure { Log.w(TAG, "invites: ${it.message}") }
    }

    fun start(scope: CoroutineScope) {
        // Stopping first keeps a second start from leaving two collectors running.
        stop()
        this.scope = scope
        // UNDISPATCHED runs the collector at once, up to its first suspension inside collect,
        // before launch returns and before load below is called.
        job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            SignalingClient.signals.collect { s ->
                if (s.type.startsWith("group.")) runCatching { onSignal(s) }.onFailure { Log.w(TAG, "${s.type}: $it") }
            }
        }
        load()
    }

    fun stop() {
        job?.cancel(); job = null; scope = null
        // Clearing here means a restart shows no groups or invitations until load succeeds.
        _groups.value = emptyList(); _invites.value = emptyList()
    }

    /** Creates a group (or a meeting when [meetingStart] is set, times in epoch seconds) and invites [invitees]. */
    fun create(name: String, aboutUs: String, invitees: List<String>, meetingStart: Long?, meetingEnd: Long?,
               series: MeetingSeriesInfo?) = act {
        SouverainsApi.createGroup(me(), name, aboutUs, meetingStart, meetingEnd).onSuccess { g ->
            if (series != null) MeetingSeries.set(g.id, g.systemId, series)
            history(g, if (g.isMeeting) HistoryKind.MEETING_CREATED else HistoryKind.GROUP_CREATED)
            // Removing any entry with the same id before appending avoids a duplicate when a
            // signal-driven reload already brought the group in.
            _groups.value = _groups.value.filterNot { it.id == g.id } + g
            if (invitees.isNotEmpty()) sendInvites(g, invitees, "", resend = false)
        }.onFailure { Log.w(TAG, "create: ${it.message}") }
        // Runs whether or not creation succeeded, so the list matches the server either way.
        reload()
    }

    fun acceptInvite(inviterId: String, inviterName: String, groupId: Int, groupName: String,
                     meetingStart: Long?, meetingEnd: Long?, series: MeetingSeriesInfo?) = act {
        // The invitation disappears before the call; if joining fails, load refetches both lists
        // and brings it back if the server still holds it.
        dropInvite(groupId)
        SouverainsApi.joinGroup(me(), groupId).onSuccess { g ->
            if (series != null) MeetingSeries.set(groupId, g.systemId, series)
            // Counts as a meeting if either the invitation or the returned group carries a meeting
            // time.
            val meeting = meetingStart != null || g.isMeeting
            HistoryStore.add(ChatManager.groupKey(groupId, g.systemId), groupName.ifEmpty { g.name },
                if (meeting) HistoryKind.MEETING_ACCEPTED else HistoryKind.GROUP_ENTERED, groupId, g.systemId,
                meetingStart ?: g.meetingStart, contactUuid = inviterId)
        }.onFailure { Log.w(TAG, "join $groupId (invited by $inviterName): ${it.message}"); load() }
        reload()
    }

    fun rejectInvite(inviterId: String, groupId: Int, groupName: String) = act {
        // Dropped locally whatever the decline call returns, and no reload follows.
        dropInvite(groupId)
        SouverainsApi.declineGroup(me(), groupId).onFailure { Log.w(TAG, "decline $groupName from $inviterId: ${it.message}") }
    }

    /** Invites [picked] (norritix ids) with a [note]; [name] is the group's name, used until the group is loaded. */
    fun invite(groupId: Int, name: String, picked: List<String>, note: String) = act {
        // Falls back to a profile built from the id, the given name and my id, so the invitation
        // and its history can still be recorded.
        sendInvites(byId(groupId) ?: SouverainsApi.GroupProfile(groupId, name, me()), picked, note, resend = false)
        reload()
    }

    fun resendInvite(profile: SouverainsApi.GroupProfile, uuid: String) = act {
        // A resend records the resent kinds but does not reload the groups.
        sendInvites(profile, listOf(uuid), "", resend = true)
    }

    /** Changes the meeting time (epoch seconds); a non-null [series] replaces the stored repetition. */
    fun updateMeeting(groupId: Int, series: MeetingSeriesInfo?, start: Long, end: Long) = act {
        SouverainsApi.updateMeeting(me(), groupId, start, end).onSuccess {
            // The systemId is null when the group is not in the current list.
            if (series != null) MeetingSeries.set(groupId, byId(groupId)?.systemId, series)
        }.onFailure { Log.w(TAG, "updateMeeting: ${it.message}") }
        reload()
    }

    fun updateAbout(groupId: Int, about: String) = act {
        SouverainsApi.updateAbout(me(), groupId, about).onFailure { Log.w(TAG, "updateAbout: ${it.message}") }
        reload()
    }

    fun removeMember(groupId: Int, groupName: String, uuid: String, memberName: String) = act {
        val g = byId(groupId) ?: SouverainsApi.GroupProfile(groupId, groupName, me())
        SouverainsApi.removeMember(me(), groupId, uuid).onSuccess {
            history(g, if (g.isMeeting) HistoryKind.MEETING_MEMBER_REMOVED else HistoryKind.GROUP_MEMBER_REMOVED, uuid)
        }.onFailure { Log.w(TAG, "remove $memberName: ${it.message}") }
        reload()
    }

    /** Withdraws the open invitation of [uuid]. */
    fun cancelInvite(groupId: Int, uuid: String) = act {
        // The pending entry is removed before the server call and stays removed if that call
        // fails.
        PendingInvites.remove(groupId, byId(groupId)?.systemId, uuid)
        SouverainsApi.cancelInvite(me(), groupId, uuid).onFailure { Log.w(TAG, "cancelInvite: ${it.message}") }
    }

    /**
     * Delete uses the same kind for groups and meetings; leave below picks GROUP_LEFT or
     * MEETING_LEFT.
     */
    fun delete(groupId: Int) = ending(groupId, HistoryKind.GROUP_DELETED, HistoryKind.GROUP_DELETED) {
        SouverainsApi.deleteGroup(me(), groupId)
    }

    fun cancelMeeting(groupId: Int) = ending(groupId, HistoryKind.MEETING_CANCELLED, HistoryKind.MEETING_CANCELLED) {
        SouverainsApi.cancelMeeting(me(), groupId)
    }

    fun leave(groupId: Int) = ending(groupId, HistoryKind.GROUP_LEFT, HistoryKind.MEETING_LEFT) {
        SouverainsApi.leaveGroup(me(), groupId)
    }

    // ---- internals ----

    private fun me() = Identity.norritixId()

    /** Runs [block] on the engine scope; does nothing while the engine is stopped. */
    private fun act(block: suspend () -> Unit) {
        // Log.w returns Unit, so act returns without launching anything.
        val s = scope ?: return Log.w(TAG, "engine not running")
        // A CancellationException is the normal end of an action when the scope is cancelled, so
        // it is not logged.
        s.launch { runCatching { block() }.onFailure { if (it !is CancellationException) Log.w(TAG, "action failed: $it") } }
    }

    private suspend fun reload() = reloading.withLock {
        SouverainsApi.getGroups(me()).onSuccess { _groups.value = it }.onFailure { Log.w(TAG, "groups: ${it.message}") }
    }

    private fun dropInvite(groupId: Int) { _invites.value = _invites.value.filterNot { it.groupId == groupId } }

    /** Records [kind] for the group [g] in the history. */
    internal fun history(g: SouverainsApi.GroupProfile, kind: HistoryKind, contact: String? = null) {
        HistoryStore.add(g.key, g.name, kind, g.id, g.systemId, g.meetingStart, contactUuid = contact)
    }

    private suspend fun sendInvites(g: SouverainsApi.GroupProfile, uuids: List<String>, note: String, resend: Boolean) {
        // An empty list makes no API call and records nothing.
        if (uuids.isEmpty()) return
        SouverainsApi.inviteToGroup(me(), g.id, uuids, note, MeetingSeries.get(g.id, g.systemId)).onSuccess {
            val friends = FriendManager.friends.value
            // Each invitee is taken from the friends list, else built from its id and the known
            // name or an empty one.
            PendingInvites.add(g.id, g.systemId, uuids.map { id ->
                friends.firstOrNull { it.uuid == id } ?: SouverainsApi.NorritixProfile(id, FriendManager.nameOf(id) ?: "")
            })
            val kind = when {
                resend -> if (g.isMeeting) HistoryKind.MEETING_INVITE_RESENT else HistoryKind.GROUP_INVITE_RESENT
                else -> if (g.isMeeting) HistoryKind.MEETING_INVITED else HistoryKind.GROUP_INVITED
            }
            // One history line per invitee, each carrying that invitee as the contact.
            uuids.forEach { history(g, kind, it) }
        }.onFailure { Log.w(TAG, "invite to ${g.id}: ${it.message}") }
    }

    /** A call that ends my part in a group: history ([groupKind] or [meetingKind]) on success, then reload. */
    private fun ending(groupId: Int, groupKind: HistoryKind, meetingKind: HistoryKind, call: suspend () -> Result<Unit>) = act {
        // An unknown group gets an empty name and is treated as a plain group, so its history line
        // uses groupKind.
        val g = byId(groupId) ?: SouverainsApi.GroupProfile(groupId, "", me())
        call().onSuccess {
            history(g, if (g.isMeeting) meetingKind else groupKind)
            // Removing the group locally makes it vanish before reload, even if the server list
            // lags.
            _groups.value = _groups.value.filterNot { it.id == groupId }
        }.onFailure { Log.w(TAG, "$groupKind $groupId: ${it.message}") }
        reload()
    }

    private suspend fun onSignal(s: Signal) {
        val d = s.data
        // A missing groupId becomes -1, which byId is not expected to find, so known is null.
        val gid = d.optInt("groupId", -1)
        val known = byId(gid)
        val groupName = d.optString("groupName").ifEmpty { known?.name.orEmpty() }
        // For an unknown group, the signal is a meeting only if it carries a meetingStart.
        val meeting = known?.isMeeting ?: (d.long("meetingStart") != null)
        fun record(kind: HistoryKind, contact: String? = null) = HistoryStore.add(ChatManager.groupKey(gid, known?.systemId),
            groupName, kind, gid, known?.systemId, known?.meetingStart ?: d.long("meetingStart"), contactUuid = contact)
        when (s.type) {
            "group.invite" -> {
                // The inviter's name from the friends list wins over the name in the signal.
                val inv = GroupInvite(s.from, FriendManager.nameOf(s.from) ?: s.fromName, s.at, groupName, gid,
                    d.long("meetingStart"), d.long("meetingEnd"), MeetingSeries.of(d.optJSONObject("series")))
                // A repeated invitation for the same group replaces the earlier one instead of
                // adding a second.
                _invites.value = _invites.value.filterNot { it.groupId == gid } + inv
                record(if (inv.meetingStart != null) HistoryKind.MEETING_INVITE_RECEIVED else HistoryKind.GROUP_INVITE_RECEIVED, s.from)
            }
            "group.joined" -> _memberJoined.emit(MemberJoin(gid, d.optString("uuid"), d.optString("name"), d.optString("publicKey")))
            "group.removed" -> record(if (meeting) HistoryKind.MEETING_REMOVED_BY_ORGANIZER else HistoryKind.GROUP_REMOVED_BY_ADMIN, s.from)
            "group.cancelled" -> record(HistoryKind.MEETING_CANCELLED, s.from)
        }
        // Removal, deletion and cancellation make any open invitation to that group void.
        if (s.type in setOf("group.removed", "group.deleted", "group.cancelled")) dropInvite(gid)
        // Every group.* signal reloads, including types not handled above, such as group.changed
        // and group.deleted.
        reload()
        // Emitted after reload, so listeners reading groups or byId see the refreshed list.
        if (s.type in setOf("group.changed", "group.joined", "group.removed")) _membersChanged.emit(gid)
    }
}
