/*
 * Picks between the phone-linking flow and the main shell, then builds the main shell as a stack
 * of layers inside one Box. The layers are the top bar with the current page, the chat overlay,
 * modal dialogs, the call container or return-to-call banners, the add-to-call dialog, the
 * incoming chat request and the toast. Every layer reads its state from UiState, and every click
 * writes back to UiState, so recomposition alone moves the UI between states. Box draws its
 * children in declaration order, so the order of the blocks below sets which layer covers which.
 */
package pro.norritix.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import pro.norritix.desktop.resources.Res
import pro.norritix.desktop.resources.logo_norritix
import pro.norritix.shared.L
import pro.norritix.shared.W

/** Shows the link-phone screen until this device has an identity, then the main shell. */
@Composable
fun RootView() {
    // Local, remembered flag: the linking screen's callback sets it and the dialog's dismiss
    // callback clears it. The dialog comes after both branches, so it draws above whichever screen
    // is showing.
    var showTestIdentity by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        if (UiState.hasIdentity) MainShell() else LinkPhoneScreen { showTestIdentity = true }
        if (showTestIdentity) TestIdentityDialog { showTestIdentity = false }
    }
}

/**
 * Moving any block in this Box changes the stacking, because later children draw over earlier
 * ones.
 */
@Composable
fun MainShell() {
    // Chat fades in over the screen pages, and the call (connecting/talking)
    // sits over everything. Modals use [dialog].
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Column(Modifier.fillMaxSize()) {
            TopBar()
            // Screens are swapped by replacement. Keying on the theme, wording and
            // language versions rebuilds the page when any of them changes.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                key(UiState.themeVersion, UiState.useFriendWording, UiState.languageVersion) {
                    when (UiState.screen) {
                        Screen.FRIENDS -> FriendsScreen()
                        Screen.HISTORY -> HistoryScreen()
                        Screen.MAP -> MapScreen()
                        Screen.SETTINGS -> SettingsScreen()
                    }
                }
            }
        }
        // Reading UiState.activeChat once into a local lets the null check below smart-cast it,
        // and both uses see the same value.
        val activeChat = UiState.activeChat
        AnimatedVisibility(
            visible = activeChat != null,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // Keying on the chat's key disposes and rebuilds ChatScreen when a different chat
            // opens, so remembered state from the previous chat does not carry over.
            if (activeChat != null) key(activeChat.key) { ChatScreen(activeChat) }
        }

        // Modal dialogs overlay the chrome but stay beneath a live call.
        UiState.dialog?.takeIf { it !is Dialog.AddToCall }?.let { DialogHost(it) }

        // A minimized one-to-one call or a minimized group call both count. The full CallContainer
        // shows only while a call is in progress and neither is minimized. Otherwise, each
        // existing call or group session gets a banner placed 52dp from the top, which is the
        // height of the top bar, so it sits just below it.
        val minimized = UiState.callMinimized || UiState.groupMinimized
        if (UiState.callInProgress && !minimized) {
            CallContainer()
        } else {
            UiState.activeCall?.let { call ->
                Box(Modifier.align(Alignment.TopCenter).padding(top = 52.dp)) { ReturnToCallBanner(call) }
            }
            UiState.groupSession?.let { session ->
                Box(Modifier.align(Alignment.TopCenter).padding(top = 52.dp)) { ReturnToGroupCallBanner(session) }
            }
        }

        // The add-to-call dialog stacks above the call container.
        (UiState.dialog as? Dialog.AddToCall)?.let { DialogHost(it) }

        // These two come last, so an incoming request and a toast both draw above the call
        // container and the add-to-call dialog.
        UiState.incoming?.let { IncomingChatDialog(it) }
        UiState.toast?.let { Toast(it) }
    }
}

/**
 * The BoxScope receiver supplies align(). The toast stays 60dp above the bottom edge and between
 * 220dp and 400dp wide. Nothing here hides it; it stays on screen as long as UiState.toast is
 * non-null.
 */
@Composable
private fun BoxScope.Toast(text: String) {
    Box(
        Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = 60.dp)
            .widthIn(min = 220.dp, max = 400.dp)
            .background(Brand.surfacePanel, RoundedCornerShape(12.dp))
            .padding(16.dp),
    ) {
        Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * The 55%-black scrim fills the whole screen and has no click handler. The request therefore stays
 * up until UiState.rejectIncoming or UiState.acceptIncoming clears UiState.incoming.
 */
@Composable
private fun IncomingChatDialog(inc: IncomingRequest) {
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .widthIn(max = 380.dp)
                .background(Brand.surfacePanel, RoundedCornerShape(22.dp))
                .padding(24.dp),
        ) {
            Text(L("Chat request"), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // An empty sender name is replaced by the localized fallback before it goes to L as
            // the argument for the {0} placeholder.
            Text(
                W(L("{0} would like to chat with you.", inc.name.ifEmpty { L("A Norritix") })),
                color = Color.White.copy(alpha = 0.65f), fontSize = 17.sp,
                modifier = Modifier.padding(top = 8.dp, bottom = 22.dp),
            )
            // Both buttons have weight(1f), so they split the row width equally around a 12dp gap.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                Box(
                    Modifier.weight(1f).height(52.dp)
                        .background(Color.White.copy(alpha = 0.12f), RoundedCornerShape(18.dp))
                        .plainClickable { UiState.rejectIncoming() },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(L("Reject"), color = Brand.orange, fontSize = 18.sp)
                }
                Box(
                    Modifier.weight(1f).height(52.dp)
                        .background(Brand.onlineGreen, RoundedCornerShape(18.dp))
                        .plainClickable { UiState.acceptIncoming() },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(L("Accept"), color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * The logo is centred and drawn first, and the button row is laid over the full width. Tapping the
 * logo sets the Friends screen directly and, unlike the History, Map and Settings buttons, does
 * not call closeChat.
 */
@Composable
private fun TopBar() {
    // Closes any open chat, then toggles: from MAP it goes to FRIENDS, and from any other screen
    // it goes to MAP.
    fun toggleMapScreen() {
        UiState.closeChat()
        UiState.screen = if (UiState.screen == Screen.MAP) Screen.FRIENDS else Screen.MAP
    }
    Box(
        Modifier.fillMaxWidth().height(52.dp).background(Brand.surfaceOverlay),
    ) {
        Image(
            painterResource(Res.drawable.logo_norritix),
            contentDescription = L("Norritix"),
            modifier = Modifier.align(Alignment.Center).size(30.dp)
                .plainClickable { UiState.screen = Screen.FRIENDS },
        )
        // Friends/History toggle; Settings stays on the far right.
        Row(Modifier.fillMaxWidth().fillMaxHeight().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            HeaderToggleButton(
                Icons.Filled.People,
                W(L("Friends")),
                UiState.screen == Screen.FRIENDS,
                width = 64.dp,
                height = 32.dp,
                cornerRadius = 9.dp,
                iconSize = 20.dp,
            ) {
                // Tapping Friends while already on Friends triggers UiState.refresh instead of a
                // screen change. Neither branch closes an open chat.
                if (UiState.screen == Screen.FRIENDS) UiState.refresh()
                else UiState.screen = Screen.FRIENDS
            }
            // Call history.
            HeaderToggleButton(
                Icons.Filled.History, L("History"),
                UiState.screen == Screen.HISTORY,
                width = 64.dp,
                height = 32.dp,
                cornerRadius = 9.dp,
                iconSize = 20.dp,
                modifier = Modifier.padding(start = 8.dp),
            ) {
                // The chat is closed first so the overlay does not cover the new page. HISTORY
                // goes back to FRIENDS, and any other screen goes to HISTORY.
                UiState.closeChat()
                UiState.screen = if (UiState.screen == Screen.HISTORY) Screen.FRIENDS else Screen.HISTORY
            }
            // Map; tapping it again returns to Friends.
            HeaderToggleButton(
                Icons.Filled.Map, L("Map"),
                UiState.screen == Screen.MAP,
                width = 64.dp,
                height = 32.dp,
                cornerRadius = 9.dp,
                iconSize = 20.dp,
                modifier = Modifier.padding(start = 8.dp),
            ) { toggleMapScreen() }
            // The weighted spacer takes up all leftover width, which pushes the Settings button to
            // the right edge.
            Spacer(Modifier.weight(1f))
            // Closes the chat first, as History and Map do. Which screen results from the toggle
            // is decided inside UiState.toggleSettings.
            HeaderToggleButton(
                Icons.Filled.Settings,
                L("Settings"),
                UiState.screen == Screen.SETTINGS,
                width = 64.dp,
                height = 32.dp,
                cornerRadius = 9.dp,
                iconSize = 20.dp,
            ) { UiState.closeChat(); UiState.toggleSettings() }
        }
    }
}
