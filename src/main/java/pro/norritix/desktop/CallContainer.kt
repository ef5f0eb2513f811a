/*
 * Draws the full-window call layer and chooses one view by a fixed priority: a running one-to-one
 * call, then a one-to-one call ringing here, then one ringing out, then a running group call, then
 * a group call ringing here. Every view reads its state from UiState and sends actions to
 * CallManager or GroupCallManager. Screen sharing takes two steps: a share button hands its share
 * function up through pick, CallContainer keeps it in picking, and the source picker later calls
 * it with the chosen window or screen id. Call timers are keyed, so the full view and its
 * minimised banner count from one start time kept in timerStarts.
 */
package pro.norritix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ScreenShare
import androidx.compose.material.icons.automirrored.filled.StopScreenShare
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Minimize
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.delay
import pro.norritix.shared.CallManager
import pro.norritix.shared.GroupCallManager
import pro.norritix.shared.GroupCallSession
import pro.norritix.shared.L

/**
 * The call over everything: a one-to-one call ringing out, ringing here or running, or the group
 * call (ringing here or running). Video shows where a camera or a shared screen sends it, else a name tile.
 */
@Composable
fun CallContainer() {
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.94f)).plainClickable {}, contentAlignment = Alignment.Center) {
        val active = UiState.activeCall
        val incoming = UiState.incomingCall
        val outgoing = UiState.outgoingCall
        val session = UiState.groupSession
        val groupIncoming = UiState.groupIncoming
        // The share in the open source picker: (window, screen) ids to the call's setScreenShare.
        var picking by remember { mutableStateOf<((Long?, Long?) -> Unit)?>(null) }
        when {
            // The first non-null branch wins, so a call ringing in while another call runs stays
            // hidden behind the running call.
            active != null -> ActiveCall(active) { picking = it }
            // Accept and reject go straight to CallManager. The line under the name depends only
            // on whether the offer carries video.
            incoming != null -> Ringing(
                incoming.remoteName, photoOf(incoming.remoteId),
                if (incoming.video) L("Incoming video call") else L("Incoming audio call"),
                onAccept = CallManager::accept, onReject = CallManager::reject,
            )
            // A null onAccept makes Ringing drop the accept button and label the red button
            // Cancel, which cancels the outgoing call.
            outgoing != null -> Ringing(outgoing.remoteName, photoOf(outgoing.remoteId), L("Calling…"), onAccept = null, onReject = CallManager::cancelOutgoing)
            session != null -> GroupCall(session) { picking = it }
            // No photo is passed, so AvatarThumb gets group = true and no image. The caller's name
            // goes into the line, and the group name is the title.
            groupIncoming != null -> Ringing(
                groupIncoming.name, null, L("{0} calls the group", groupIncoming.fromName),
                group = true, onAccept = GroupCallManager::accept, onReject = GroupCallManager::decline,
            )
        }
        // The picker shows only while a call that can share is on screen. Choosing a source clears
        // picking first, which closes the picker, and then passes a window as (id, null) and a
        // screen as (null, id). This matches the (window, screen) order of setScreenShare.
        picking?.takeIf { active != null || session != null }?.let { share ->
            SharePicker(onClose = { picking = null }) { src -> picking = null; if (src.isWindow) share(src.id, null) else share(null, src.id) }
        }
    }
}

/** Back to the minimised one-to-one call. */
@Composable
fun ReturnToCallBanner(call: CallItem) {
    // The key is the remote id joined with the call's start value. ActiveCall builds the same key,
    // so the banner continues the view's count rather than restarting at 0:00.
    Banner(L("Return to the call with {0}", call.remoteName), call.remoteId + call.at, onOpen = { UiState.minimizeCall(false) }) { CallManager.endActive() }
}

/** Back to the minimised group call or meeting. */
@Composable
fun ReturnToGroupCallBanner(session: GroupCallSession) {
    // The call id is the same key GroupCall passes to callTimer, so the count carries over between
    // the group call view and this banner.
    Banner(L("Return to {0}", session.name), session.callId, onOpen = { UiState.minimizeCall(false) }) { GroupCallManager.leaveCall() }
}

/**
 * Draws a pill that opens the call when clicked. It shows the text and the elapsed time, such as
 * "text · 2:05", with a small hang-up button at the end that runs onEnd.
 */
@Composable
private fun Banner(text: String, key: Any, onOpen: () -> Unit, onEnd: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(Brand.onlineGreen).plainClickable(onClick = onOpen)
            .padding(start = 18.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("$text · ${callTimer(key)}", color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        RoundButton(Icons.Filled.CallEnd, L("Hang up"), Brand.dangerRedDeep, size = 34, onClick = onEnd)
    }
}

/** When each call's timer started, so the call view and its banner count from the same moment. */
private val timerStarts = HashMap<Any, Long>()

/** Minutes and seconds since [key] first showed (in the call view or its banner). */
@Composable
private fun callTimer(key: Any): String {
    // getOrPut lets only the first composable that shows a key set the start. A later one, such as
    // the banner after minimising or the view after returning, reuses the stored time.
    val start = remember(key) { timerStarts.getOrPut(key) { System.currentTimeMillis() } }
    var seconds by remember(key) { mutableStateOf(0) }
    // Each tick recomputes seconds from the wall clock instead of adding one, so a late tick
    // cannot make the count drift. The loop restarts when the key changes and stops when the
    // composable leaves.
    LaunchedEffect(key) { while (true) { seconds = ((System.currentTimeMillis() - start) / 1000).toInt(); delay(1000) } }
    // 125 seconds gives "2:05". Minutes are not wrapped into hours, so 3600 seconds gives "60:00".
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

/**
 * Returns null when no friend has this id, and also when that friend's photo is null.
 */
private fun photoOf(id: String): String? = UiState.friends.firstOrNull { it.id == id }?.photo

/**
 * Draws the ringing screen: a large avatar, the name, a status line and the buttons. A null
 * onAccept marks an outgoing call, so only the cancel button shows.
 */
@Composable
private fun Ringing(
    name: String, photo: String?, line: String, group: Boolean = false,
    onAccept: (() -> Unit)?, onReject: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        AvatarThumb(120, group = group, b64 = photo)
        Text(name, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(line, color = Color.White.copy(alpha = 0.65f), fontSize = 16.sp)
        Row(Modifier.padding(top = 24.dp), horizontalArrangement = Arrangement.spacedBy(48.dp)) {
            // The red button always comes first. Its label tells cancelling an outgoing call apart
            // from rejecting an incoming one.
            RoundButton(Icons.Filled.CallEnd, if (onAccept == null) L("Cancel") else L("Reject"), Brand.dangerRedDeep, onClick = onReject)
            if (onAccept != null) RoundButton(Icons.Filled.Call, L("Accept"), Brand.onlineGreen, onClick = onAccept)
        }
    }
}

@Composable
private fun ActiveCall(call: CallItem, pick: ((Long?, Long?) -> Unit) -> Unit) {
    // The timer runs on whatever the line says besides it.
    val timer = callTimer(call.remoteId + call.at).takeIf { call.connected }
    // Only one status shows, taken in this order: still connecting, held by the other side, held
    // here, the other side muted, the other side sharing a screen.
    val state = when {
        !call.connected -> L("Connecting…")
        UiState.callRemoteOnHold -> L("{0} put the call on hold", call.remoteName)
        UiState.callOnHold -> L("On hold")
        UiState.callRemoteMuted -> L("{0} is muted", call.remoteName)
        UiState.callRemoteScreenSharing -> L("{0} shares their screen", call.remoteName)
        else -> null
    }
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            val remote = UiState.remoteVideo
            when {
                // A remote screen share wins over the remote camera and gets the zoomable view.
                // The camera view is given RemoteTile as its content lambda. Without video, the
                // name tile shows.
                remote != null && UiState.callRemoteScreenSharing -> ZoomableVideoView(remote, Modifier.fillMaxSize())
                remote != null && UiState.callRemoteCameraOn -> VideoView(remote, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit) { RemoteTile(call) }
                else -> RemoteTile(call)
            }
            // The camera track is passed only while my camera is on. SelfView then decides between
            // the shared screen and the camera.
            SelfView(UiState.localVideo?.takeIf { UiState.callCameraOn }, UiState.callScreenSharing, Modifier.align(Alignment.BottomEnd))
        }
        // Gives "On hold · 3:07" when both parts exist, "3:07" with no status, and "Connecting…"
        // before connection. callTimer is called before the connected check, so the count starts
        // when this view first shows, not when the call connects.
        Text(listOfNotNull(state, timer).joinToString(" · "), Modifier.padding(vertical = 14.dp), color = Color.White.copy(alpha = 0.75f), fontSize = 16.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            // A button is filled white while it is in its restricting state. Mute lights up while
            // muted.
            RoundButton(if (UiState.callMuted) Icons.Filled.MicOff else Icons.Filled.Mic, if (UiState.callMuted) L("Unmute") else L("Mute"), toggleFill(UiState.callMuted)) {
                CallManager.setMuted(!UiState.callMuted)
            }
            // The camera button passes the inverted flag, so it lights up while the camera is off.
            RoundButton(if (UiState.callCameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff, if (UiState.callCameraOn) L("Camera off") else L("Camera on"), toggleFill(!UiState.callCameraOn)) {
                CallManager.setCamera(!UiState.callCameraOn)
            }
            RoundButton(if (UiState.callOnHold) Icons.Filled.PlayArrow else Icons.Filled.Pause, if (UiState.callOnHold) L("Resume") else L("Hold"), toggleFill(UiState.callOnHold)) {
                CallManager.setHold(!UiState.callOnHold)
            }
            // Stops sharing directly, or asks CallContainer to open the source picker with
            // CallManager's share function.
            ShareButton(UiState.callScreenSharing, CallManager::setScreenShare, pick)
            // Opens the add-to-call dialog with the current partner's id as its starting set.
            RoundButton(Icons.Filled.PersonAdd, L("Add to the call"), toggleFill(false)) { UiState.dialog = Dialog.AddToCall(setOf(call.remoteId)) }
            RoundButton(Icons.Filled.Minimize, L("Minimise"), toggleFill(false)) { UiState.minimizeCall(true) }
            RoundButton(Icons.Filled.CallEnd, L("Hang up"), Brand.dangerRedDeep) { CallManager.endActive() }
        }
    }
}

/**
 * Draws the large name tile for the other side, at most 640 dp wide.
 */
@Composable
private fun RemoteTile(call: CallItem) = NameTile(call.remoteName, photoOf(call.remoteId), Modifier.widthIn(max = 640.dp).fillMaxWidth(), big = true)

/**
 * Draws the group call: the title and timer, an optional large view of someone else's shared
 * screen, a grid of participant tiles and the controls.
 */
@Composable
private fun GroupCall(session: GroupCallSession, pick: ((Long?, Long?) -> Unit) -> Unit) {
    val me = UiState.myUuid
    // My own share is never shown large. A remote sharer with no entry in groupRemoteVideos also
    // leaves this null, and then the grid fills the space.
    val shared = UiState.groupScreenSharer?.takeIf { it != me }?.let { UiState.groupRemoteVideos[it] }
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(session.name, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(callTimer(session.callId), Modifier.padding(bottom = 14.dp), color = Color.White.copy(alpha = 0.65f), fontSize = 14.sp)
        // Weight 2 against the grid's weight 1 gives the shared screen about two thirds of the
        // height.
        shared?.let { ZoomableVideoView(it, Modifier.weight(2f).fillMaxWidth().padding(bottom = 12.dp)) }
        // Adaptive columns are at least 180 dp wide. At 600 dp, three columns fit (3 × 180 + 2 ×
        // 12 = 564), and four do not.
        LazyVerticalGrid(GridCells.Adaptive(180.dp), Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keying by participant id keeps each tile's state, such as its video frame, when the
            // list changes order.
            items(UiState.groupParticipants, key = { it }) { id ->
                val name = if (id == me) L("You") else UiState.groupMemberNames[id] ?: id.take(8)
                // My own tile never shows "Connecting…". Being muted by me is shown before screen
                // sharing.
                val line = when {
                    id != me && id !in UiState.groupConnected -> L("Connecting…")
                    id in UiState.groupRemoteMuted -> L("Muted by you")
                    id == UiState.groupScreenSharer -> L("Shares the screen")
                    else -> null
                }
                // A tap on someone else mutes or unmutes them on my side.
                val tap = Modifier.plainClickable(id != me) { GroupCallManager.muteRemote(id, id !in UiState.groupRemoteMuted) }
                // A camera's picture once its first frame is in, else the name tile.
                val video = if (id == me) UiState.groupLocalVideo?.takeIf { UiState.groupCameraOn && !UiState.groupScreenSharing }
                    else UiState.groupRemoteVideos[id]?.takeIf { UiState.groupRemoteCameras[id] == true && id != UiState.groupScreenSharer }
                val frame = video?.let { rememberVideoFrame(it) }
                if (frame == null) NameTile(name, UiState.groupMemberImages[id], tap, line = line)
                else Box(tap.aspectRatio(16f / 10f).clip(RoundedCornerShape(16.dp)).background(Color.Black)) {
                    // My own picture is mirrored horizontally, with x scaled by -1. Others are
                    // drawn as received.
                    Image(frame, name, Modifier.fillMaxSize().scale(if (id == me) -1f else 1f, 1f), contentScale = ContentScale.Crop)
                    Text(listOfNotNull(name, line).joinToString(" · "), Modifier.align(Alignment.BottomStart).background(Color.Black.copy(alpha = 0.5f)).padding(6.dp), color = Color.White, fontSize = 13.sp)
                }
            }
        }
        // The group controls have no hold button, unlike the one-to-one controls.
        Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            RoundButton(if (UiState.groupMuted) Icons.Filled.MicOff else Icons.Filled.Mic, if (UiState.groupMuted) L("Unmute") else L("Mute"), toggleFill(UiState.groupMuted)) {
                GroupCallManager.setMuted(!UiState.groupMuted)
            }
            RoundButton(if (UiState.groupCameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff, if (UiState.groupCameraOn) L("Camera off") else L("Camera on"), toggleFill(!UiState.groupCameraOn)) {
                GroupCallManager.setCamera(!UiState.groupCameraOn)
            }
            ShareButton(UiState.groupScreenSharing, GroupCallManager::setScreenShare, pick)
            // Opens the add dialog with everyone already in the call as its starting set.
            RoundButton(Icons.Filled.PersonAdd, L("Add to the call"), toggleFill(false)) { UiState.dialog = Dialog.AddToCall(UiState.groupParticipants.toSet()) }
            RoundButton(Icons.Filled.Minimize, L("Minimise"), toggleFill(false)) { UiState.minimizeCall(true) }
            RoundButton(Icons.Filled.CallEnd, L("Leave"), Brand.dangerRedDeep) { GroupCallManager.leaveCall() }
        }
    }
}

/** Where a participant's video would be: their avatar and name. */
@Composable
private fun NameTile(name: String, photo: String?, modifier: Modifier, big: Boolean = false, line: String? = null) {
    // Draws a 16:10 rounded panel with an avatar, the name and an optional state line. The big
    // form uses a larger avatar, larger text and wider spacing.
    Column(
        modifier.aspectRatio(16f / 10f).clip(RoundedCornerShape(16.dp)).background(Brand.surfacePanel)
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(16.dp)).padding(if (big) 12.dp else 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(if (big) 8.dp else 4.dp, Alignment.CenterVertically),
    ) {
        // A small tile (180 dp wide, 16:10) holds the avatar, the name and the state line in one line each.
        AvatarThumb(if (big) 120 else 36, b64 = photo)
        Text(name, color = Color.White, fontSize = if (big) 24.sp else 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 1)
        line?.let { Text(it, color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, maxLines = 1) }
    }
}

/** Shares a screen or window picked through [pick] with [share] (window, screen); pressed while sharing, stops. */
@Composable
private fun ShareButton(sharing: Boolean, share: (Long?, Long?) -> Unit, pick: ((Long?, Long?) -> Unit) -> Unit) {
    // While sharing, a press calls share(null, null), which passes no window and no screen.
    // Otherwise the share function is handed to pick, which opens the source picker.
    RoundButton(if (sharing) Icons.AutoMirrored.Filled.StopScreenShare else Icons.AutoMirrored.Filled.ScreenShare,
        if (sharing) L("Stop sharing") else L("Share screen"), toggleFill(sharing)) { if (sharing) share(null, null) else pick(share) }
}

/** My own picture in a corner: the screen I share (its latest frame), else my camera. */
@Composable
private fun SelfView(camera: VideoTrack?, sharing: Boolean, modifier: Modifier) {
    // The latest captured frame is used only while the sharing flag is set. The state is collected
    // either way.
    val frame = ScreenFrameBus.screen.collectAsState().value?.takeIf { sharing }
    val box = modifier.size(220.dp, 138.dp).clip(RoundedCornerShape(12.dp)).border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(12.dp))
    when {
        // The frame is converted once per new frame, not on every recomposition.
        frame != null -> Image(remember(frame) { frame.toComposeImageBitmap() }, L("Your shared screen"), box.background(Color.Black))
        // The camera shows only when not sharing. While sharing with no frame captured yet,
        // nothing is drawn.
        camera != null && !sharing -> VideoView(camera, mirror = true, modifier = box)
    }
}

/**
 * Returns white for an active toggle and a faint white for an inactive one.
 */
private fun toggleFill(on: Boolean): Color = if (on) Color.White else Color.White.copy(alpha = 0.14f)

@Composable
private fun RoundButton(icon: ImageVector, label: String, fill: Color, size: Int = 56, onClick: () -> Unit) {
    // The icon takes 45% of the button: 56 gives 25.2 dp and 34 gives 15.3 dp. The tint comes from
    // the fill colour.
    Box(Modifier.size(size.dp).clip(CircleShape).background(fill).plainClickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(icon, label, Modifier.size((size * 0.45f).dp), tint = SurfaceInk.onTint(fill))
    }
}
