/*
 * Mirrors state from the shared chat, call and group call managers into UiState fields for the
 * desktop UI. runMirrorEngine launches one child coroutine per source. Each coroutine suspends in
 * collect, but launch itself returns at once, so the engine function returns after starting them
 * all. Cancelling the scope stops every mirror. Most mirror functions hand their flow to a
 * top-level FlowCollector that assigns a single UiState field, so each field holds the latest
 * emitted value.
 */
package pro.norritix.desktop

import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import pro.norritix.shared.CallManager
import pro.norritix.shared.ChatManager
import pro.norritix.shared.GroupCallManager
import pro.norritix.shared.GroupCallSession
import pro.norritix.shared.GroupManager
import pro.norritix.shared.IncomingGroupCall

/**
 * Starts the mirror coroutines, each in its own child job of this scope,
 * in a fixed order.
 */
internal suspend fun CoroutineScope.runMirrorEngine() {
    launch { watchMessages() }
    launch { watchReplyDraft() }
    launch { mirrorGroups() }
    launch { watchActiveChat() }
    launch { watchActiveChatTarget() }
    launch { watchIncomingChat() }
    launch { watchIncomingRequests() }
    launch { watchIncomingCall() }

    // Chat notices from the shared layer.
    launch { ChatManager.notices.collect(mirrorNoticeCollector) }

    launch { watchOutgoingCall() }
    launch { CallManager.active.collect(ActiveCallCollector) }
    launch { collectRemoteOnHold() }
    launch { collectRemoteScreenSharing() }
    launch { collectScreenSharing() }
    launch { collectShareFrame() }
    launch { watchLanguage() }
    launch { watchTheme() }
    launch { watchUseFriend() }
    launch { watchIdentityProfile() }
    launch { watchDefaultChanged() }
    launch { watchConnectedIds() }
    launch { watchLocalVideo() }
    launch { watchMemberImages() }
    launch { watchMemberNames() }
    launch { watchMuted() }
    launch { watchRemoteVideos() }
    launch { watchGroupMinimized() }
    launch { collectGroupCamera() }
    launch { collectGroupRemoteCameras() }
    launch { mirrorGroupScreenSharer() }
    launch { mirrorGroupScreenSharing() }
    launch { mirrorGroupRemoteMuted() }
    launch { mirrorLocalVideo() }
    launch { mirrorRemoteVideo() }
    launch { mirrorGroupSession() }
    launch { mirrorGroupIncoming() }
    launch { watchParticipants() }
    // combine emits only after both groups and unread have emitted once, then rebuilds the group
    // items whenever either of them changes.
    launch { combine(GroupManager.groups, ChatManager.unread, ::buildGroupItems).collect(GroupListCollector) }
    // A null editing value clears UiState.editing. Otherwise the message is converted with
    // UiState.toUi before it is stored.
    launch { ChatManager.editing.collect { e -> UiState.editing = e?.let { UiState.toUi(it) } } }
    launch { CallManager.muted.collect { UiState.callMuted = it } }
    launch { CallManager.minimized.collect { UiState.callMinimized = it } }
    launch { CallManager.cameraOn.collect { UiState.callCameraOn = it } }
    launch { CallManager.remoteCameraOn.collect { UiState.callRemoteCameraOn = it } }
    launch { CallManager.remoteMuted.collect { UiState.callRemoteMuted = it } }
    launch { CallManager.heldByMe.collect { UiState.callOnHold = it } }
}

/** Each chat notice becomes a toast. */
internal val mirrorNoticeCollector: FlowCollector<String> = ToastSink

/** Synthèse par groupe : groupes ⇄ non-lus. */
internal suspend fun mirrorGroups() {
    // Groups missing from the unread map get a count of 0, so unread {"a": 3} with groups a and b
    // gives summaries carrying 3 and 0. Nothing is published until both flows have emitted at
    // least once.
    combine(GroupManager.groups, ChatManager.unread) { groups, unread ->
        groups.map { GroupSummary(it.key, it.name, unread[it.key] ?: 0) }
    }.collect { UiState.groupSummaries = it }
}

internal suspend fun mirrorGroupScreenSharer() {
    GroupCallManager.screenSharer.collect(groupScreenSharerCollector)
}

internal val groupScreenSharerCollector = FlowCollector<String?> { UiState.groupScreenSharer = it }

/**
 * Example: screenSharing false with a null frame yields false, and true on either side yields
 * true. No value is published until both flows have emitted once.
 */
internal suspend fun mirrorGroupScreenSharing() {
    // Suspends while the flow is collected; cancel the caller to stop.
    // A local screen frame on the bus counts as sharing too.
    GroupCallManager.screenSharing.combine(ScreenFrameBus.screen) { on, frame -> on || frame != null }
        .collect(groupScreenSharingCollector)
}

internal val groupScreenSharingCollector = FlowCollector<Boolean> { UiState.groupScreenSharing = it }

/** Comptes muets relayés par l'appel de groupe. */
internal suspend fun mirrorGroupRemoteMuted() {
    GroupCallManager.remoteMuted.collect(groupRemoteMutedCollector)
}

/**
 * Each emission replaces the whole set, so an account dropped from the set no longer counts as
 * muted in UiState.
 */
internal val groupRemoteMutedCollector = FlowCollector<Set<String>> { UiState.groupRemoteMuted = it }

internal suspend fun mirrorLocalVideo() {
    CallManager.localVideo.collect(localVideoCollector)
}

internal val localVideoCollector = FlowCollector<VideoTrack?> { UiState.localVideo = it }

internal suspend fun mirrorRemoteVideo() {
    CallManager.remoteVideo.collect(remoteVideoCollector)
}

internal val remoteVideoCollector = FlowCollector<VideoTrack?> { UiState.remoteVideo = it }

internal suspend fun mirrorGroupSession() {
    GroupCallManager.session.collect(groupSessionCollector)
}

/**
 * A null session is stored as it is, which clears UiState.groupSession.
 */
internal val groupSessionCollector = FlowCollector<GroupCallSession?> { UiState.groupSession = it }

internal suspend fun mirrorGroupIncoming() {
    GroupCallManager.incoming.collect(groupIncomingCollector)
}

/**
 * A null value is stored as it is, so UiState.groupIncoming is cleared whenever the manager emits
 * null.
 */
internal val groupIncomingCollector = FlowCollector<IncomingGroupCall?> { UiState.groupIncoming = it }

/**
 * Each emitted list replaces UiState.groupParticipants entirely and is not merged with the
 * previous list.
 */
internal val groupParticipantsCollector = FlowCollector<List<String>> { UiState.groupParticipants = it }
