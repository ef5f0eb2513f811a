/*
 * Builds the settings page as one scrolling column at most 640 dp wide, with profile, display,
 * call, system and account sections. Most switches and pickers write the new value to UiState, so
 * the page redraws at once, and then hand it to an Identity setter. The wording, language and
 * systems values come from flows collected as Compose state, so a change made anywhere shows here.
 * The two account actions only set a local confirm key, and the matching confirmation dialog is
 * drawn after the page; it clears the key on dismiss or confirm.
 */
package pro.norritix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.norritix.shared.AppLanguage
import pro.norritix.shared.AppLanguageStore
import pro.norritix.shared.Identity
import pro.norritix.shared.L
import pro.norritix.shared.NorritixSystems
import pro.norritix.shared.W
import pro.norritix.shared.Wording

/** Settings: my profile, display and call preferences, language, systems, and the account. */
@Composable
fun SettingsScreen() {
    // Holds "unlink", "delete" or null; the when below has no else branch, so any other value
    // draws no dialog.
    var confirm by remember { mutableStateOf<String?>(null) }
    val useFriend by Wording.useFriendFlow.collectAsState()
    val language by AppLanguageStore.languageFlow.collectAsState()
    val systems by NorritixSystems.systems.collectAsState()
    // The scroll state is held in UiState.settingsScroll, not remembered here, so it lives as long
    // as UiState does, not as long as this composable.
    Box(Modifier.fillMaxSize().background(Color.Black).verticalScroll(UiState.settingsScroll), contentAlignment = Alignment.TopCenter) {
        Column(Modifier.widthIn(max = 640.dp).fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Heading(L("My profile"))
            ProfileEditor()

            Heading(L("Display"))
            SettingSwitch(W(L("Show friends as a list")), UiState.listView) { UiState.listView = it; Identity.setFriendsListView(it) }
            SettingSwitch(L("Show a chat as one card"), UiState.singleCardView) { UiState.singleCardView = it; Identity.setSingleCardView(it) }
            // Only Wording.useFriend is written; the switch reads back through useFriendFlow, so
            // it moves only once that flow emits the new value.
            SettingSwitch(L("Say “friends” rather than “contacts”"), useFriend) { Wording.useFriend = it }
            Label(L("Language"))
            // The selected index is the enum ordinal, and the callback maps the chosen index back
            // through AppLanguage.entries; choosing the third label sets entries[2], so the label
            // list must stay in entries order.
            PickerCapsule(language.label, AppLanguage.entries.map { it.label }, language.ordinal) { AppLanguageStore.set(AppLanguage.entries[it]) }

            Heading(L("Calls"))
            SettingSwitch(L("Audio call button before video"), UiState.audioBeforeVideo) { UiState.audioBeforeVideo = it; Identity.setAudioBeforeVideo(it) }
            Label(W(L("Tapping a friend's name")))
            // The stored nameTapAction is an index into this list: 0 chat, 1 audio call, 2 video
            // call, 3 profile.
            val tapChoices = listOf(L("Opens the chat"), L("Audio call"), L("Video call"), W(L("Friend profile")))
            // getOrElse only picks the shown label; a stored 7 shows "Opens the chat", but the
            // picker still gets 7 as the selected index.
            PickerCapsule(tapChoices.getOrElse(UiState.nameTapAction) { tapChoices[0] }, tapChoices, UiState.nameTapAction) {
                UiState.nameTapAction = it; Identity.setFriendNameTapAction(it)
            }
            if (Autostart.available) {
                var auto by remember { mutableStateOf(Autostart.isEnabled) }
                // After set, the switch re-reads Autostart.isEnabled, so it shows the state
                // Autostart reports rather than the value that was asked for.
                SettingSwitch(L("Start Norritix with Windows"), auto) { Autostart.set(it); auto = Autostart.isEnabled }
            }

            Heading(L("Sovereign Systems"))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SettingButton(L("Systems ({0})", systems.size)) { UiState.dialog = Dialog.Systems }
                // Shows an empty name when no system is marked default.
                SettingButton(L("Default system: {0}", systems.firstOrNull { it.isDefault }?.name.orEmpty())) { UiState.dialog = Dialog.DefaultSystem }
            }

            Heading(L("Account"))
            Text(L("My Norritix ID: {0}", UiState.myUuid), color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Both buttons only set confirm; nothing happens to the account until the dialog
                // is confirmed.
                SettingButton(L("Unlink this computer"), Brand.dangerRed) { confirm = "unlink" }
                SettingButton(L("Delete my account"), Brand.dangerRed) { confirm = "delete" }
            }
        }
    }
    // Drawn after the Box, so the dialog sits over the page.
    when (confirm) {
        "unlink" -> BrandConfirmDialog(
            prefix = L("Unlink this computer?"), name = "",
            message = L("Your chats on this computer are erased. Your phone keeps them."),
            confirmLabel = L("Unlink"), confirmColor = Brand.dangerRedDeep,
            onDismiss = { confirm = null }, onConfirm = { confirm = null; UiState.unlink() },
        )
        "delete" -> BrandConfirmDialog(
            prefix = L("Delete your account?"), name = "",
            message = W(L("Your profile is removed from the system and your friends can no longer reach you.")),
            confirmLabel = L("Delete"), confirmColor = Brand.dangerRedDeep,
            onDismiss = { confirm = null },
            onConfirm = {
                confirm = null
                UiState.deleteMe { error ->
                    if (error == null) UiState.unlink() else UiState.showToast(L("Could not delete the account: {0}", error))
                }
            },
        )
    }
}

/**
 * The 14 dp top padding adds to the column's 10 dp spacing, setting each section apart.
 */
@Composable
private fun Heading(text: String) =
    Text(text, Modifier.padding(top = 14.dp), color = Brand.yellow, fontSize = 18.sp, fontWeight = FontWeight.Bold)

@Composable
private fun Label(text: String) = Text(text, color = Color.White, fontSize = 15.sp)

/**
 * The row's toggleable passes the negated value to onChange on a click anywhere in it.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles, the label included.
    Row(Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = Color.White, fontSize = 15.sp)
        // A null onCheckedChange leaves the Switch drawing only, so a click is handled once, by
        // the row.
        Switch(checked, null, colors = SwitchDefaults.colors(checkedTrackColor = Brand.orange))
    }
}

/**
 * ink defaults to white; the account buttons pass Brand.dangerRed.
 */
@Composable
private fun SettingButton(text: String, ink: Color = Color.White, onClick: () -> Unit) {
    Text(
        text,
        Modifier.clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.08f))
            .plainClickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        color = ink, fontSize = 15.sp,
    )
}
