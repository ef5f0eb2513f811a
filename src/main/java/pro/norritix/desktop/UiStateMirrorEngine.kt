package pro.norritix.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import pro.norritix.shared.CallManager
import pro.norritix.shared.ChatManager
import pro.norritix.shared.GroupManager

/**
 * Starts the mirror coroutines, each in its own child job of this scope,
 * in a fixed order.
 */
internal suspend fun CoroutineScope.runMirrorEngine() {
    // Each launch returns at once, so this function ends without waiting for any task, and all
    // tasks run concurrently. With a plain Job, an exception in one task cancels this scope and
    // every sibling mirror task.
    launch { mirrorTask1() }
    launch { mirrorTask2() }
    launch { mirrorTask3() }
    launch { mirrorTask4() }
    launch { mirrorTask5() }
    launch { mirrorTask6() }
    launch { mirrorTask7() }
    launch { mirrorTask8() }

    // Chat notices from the shared layer.
    launch { ChatManager.notices.collect(mirrorNoticeCollector) }

    // The notice collector above holds the ninth place in the launch order.
    launch { mirrorTask10() }
    launch { mirrorTask11() }
    launch { mirrorTask12() }
    launch { mirrorTask13() }
    launch { mirrorTask14() }
    launch { mirrorTask15() }
    launch { mirrorTask16() }
    launch { mirrorTask17() }
    launch { mirrorTask18() }
    launch { mirrorTask19() }
    launch { mirrorTask20() }
    launch { mirrorTask21() }
    launch { mirrorTask22() }
    launch { mirrorTask23() }
    launch { mirrorTask24() }
    launch { mirrorTask25() }
    launch { mirrorTask26() }
    launch { mirrorTask27() }
    launch { mirrorTask28() }
    launch { mirrorTask29() }
    launch { mirrorTask30() }
    launch { mirrorTask31() }
    launch { mirrorTask32() }
    launch { mirrorTask33() }
    launch { mirrorTask34() }
    launch { mirrorTask35() }
    launch { mirrorTask36() }
    launch { mirrorTask37() }
    launch { mirrorTask38() }
    launch { mirrorTask39() }
    launch { mirrorTask40() }
    launch { mirrorTask41() }
    launch { mirrorTask42() }
    launch { mirrorTask43() }
    launch { mirrorTask44() }
    launch { mirrorTask45() }
}

/** Each chat notice becomes a toast. */
internal val mirrorNoticeCollector: FlowCollector<String> = ToastSink

// The tasks, one flow each (the UiStateMirrorEngine1_N files hold task N).
internal suspend fun mirrorTask1() { watchMessages() }
internal suspend fun mirrorTask2() { watchReplyDraft() }
internal suspend fun mirrorTask3() { mirrorGroups() }
internal suspend fun mirrorTask4() { watchActiveChat() }
internal suspend fun mirrorTask5() { watchActiveChatTarget() }
internal suspend fun mirrorTask6() { watchIncomingChat() }
internal suspend fun mirrorTask7() { watchIncomingRequests() }
internal suspend fun mirrorTask8() { watchIncomingCall() }
internal suspend fun mirrorTask10() { watchOutgoingCall() }
internal suspend fun mirrorTask11() { CallManager.active.collect(ActiveCallCollector) }
internal suspend fun mirrorTask12() { collectRemoteOnHold() }
internal suspend fun mirrorTask13() { collectRemoteScreenSharing() }
internal suspend fun mirrorTask14() { collectScreenSharing() }
internal suspend fun mirrorTask15() { collectShareFrame() }
internal suspend fun mirrorTask16() { watchLanguage() }
internal suspend fun mirrorTask17() { watchTheme() }
internal suspend fun mirrorTask18() { watchUseFriend() }
internal suspend fun mirrorTask19() { watchIdentityProfile() }
internal suspend fun mirrorTask20() { watchDefaultChanged() }
internal suspend fun mirrorTask21() { watchConnectedIds() }
internal suspend fun mirrorTask22() { watchLocalVideo() }
internal suspend fun mirrorTask23() { watchMemberImages() }
internal suspend fun mirrorTask24() { watchMemberNames() }
internal suspend fun mirrorTask25() { watchMuted() }
internal suspend fun mirrorTask26() { watchRemoteVideos() }
internal suspend fun mirrorTask27() { watchGroupMinimized() }
internal suspend fun mirrorTask28() { collectGroupCamera() }
internal suspend fun mirrorTask29() { collectGroupRemoteCameras() }
internal suspend fun mirrorTask30() { mirrorGroupScreenSharer() }
internal suspend fun mirrorTask31() { mirrorGroupScreenSharing() }
internal suspend fun mirrorTask32() { mirrorGroupRemoteMuted() }
internal suspend fun mirrorTask33() { mirrorLocalVideo() }
internal suspend fun mirrorTask34() { mirrorRemoteVideo() }
internal suspend fun mirrorTask35() { mirrorGroupSession() }
internal suspend fun mirrorTask36() { mirrorGroupIncoming() }
internal suspend fun mirrorTask37() { watchParticipants() }
internal suspend fun mirrorTask38() { combine(GroupManager.groups, ChatManager.unread, ::buildGroupItems).collect(GroupListCollector) }
internal suspend fun mirrorTask39() { ChatManager.editing.collect { e -> UiState.editing = e?.let { UiState.toUi(it) } } }
internal suspend fun mirrorTask40() { CallManager.muted.collect { UiState.callMuted = it } }
internal suspend fun mirrorTask41() { CallManager.minimized.collect { UiState.callMinimized = it } }
internal suspend fun mirrorTask42() { CallManager.cameraOn.collect { UiState.callCameraOn = it } }
internal suspend fun mirrorTask43() { CallManager.remoteCameraOn.collect { UiState.callRemoteCameraOn = it } }
internal suspend fun mirrorTask44() { CallManager.remoteMuted.collect { UiState.callRemoteMuted = it } }
internal suspend fun mirrorTask45() { CallManager.heldByMe.collect { UiState.callOnHold = it } }
