/*
 * Links this computer to an identity in one of two ways: a phone completes a one-time code shown
 * as text and as a QR code, or the user creates a local test identity. newLinkCode makes the code.
 * LinkPhoneScreen polls SouverainsApi.awaitLink with it and builds the identity from the answer,
 * while TestIdentityDialog builds one from a typed name. Both paths end with Identity.create
 * followed by UiState.identityArrived.
 */
package pro.norritix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource
import pro.norritix.desktop.resources.Res
import pro.norritix.desktop.resources.logo_norritix
import pro.norritix.shared.Identity
import pro.norritix.shared.L
import pro.norritix.shared.SouverainsApi

/** Letters and digits that cannot be mistaken for one another (no 0/O, 1/I). */
private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

/** A fresh one-time link code, two groups of four: "K7QD-9MTX". */
internal fun newLinkCode(): String {
    // Each symbol is drawn with nextInt over the 32-letter alphabet, so eight positions give 32^8
    // = 2^40 possible codes.
    val random = SecureRandom()
    // Eight symbols are joined, cut into chunks of four and rejoined with a dash.
    return (1..8).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("").chunked(4).joinToString("-")
}

/**
 * Shown while this computer has no identity: a link code and its QR for the phone to scan, and a way
 * to a local test identity. While shown it waits on the default system for the phone that completes the code
 * (an expired code is replaced, an unreachable server asked again) and takes on the phone's identity.
 */
@Composable
fun LinkPhoneScreen(onTestIdentity: () -> Unit) {
    // Assigning a new code restarts the effect below and recomputes the QR.
    var code by remember { mutableStateOf(newLinkCode()) }
    // The QR encodes the code behind a norritix-link: prefix.
    val qr = remember(code) { qrBitmap("norritix-link:$code") }
    LaunchedEffect(code) {
        while (true) {
            // A success carrying a value ends the wait with that identity. A success without a
            // value gets a new code. A failure waits 3 seconds and asks again with the same code.
            val r = SouverainsApi.awaitLink(code)
            r.getOrNull()?.let {
                Identity.create(it.uuid, it.accountName, it.aboutMe, it.imageBase64, it.publicKey)
                // Returning ends the loop, so the server is not asked again after the identity
                // exists.
                UiState.identityArrived(); return@LaunchedEffect
            }
            // Writing code also cancels this run, and the effect starts again with the new code.
            if (r.isSuccess) { code = newLinkCode(); return@LaunchedEffect }
            delay(3000)
        }
    }
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 440.dp).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Image(painterResource(Res.drawable.logo_norritix), L("Norritix"), Modifier.size(56.dp))
            Text(L("Link this computer"), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(
                L("On your phone, open Norritix, go to Settings › Linked devices and scan this code, or type it in."),
                color = Color.White.copy(alpha = 0.65f), fontSize = 15.sp, textAlign = TextAlign.Center,
            )
            Image(qr, L("QR code of the link code"), Modifier.size(220.dp).clip(RoundedCornerShape(12.dp)))
            Text(code, color = Brand.yellow, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 3.sp)
            Spacer(Modifier.height(8.dp))
            Text(
                L("Use a test identity"),
                Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.10f))
                    .plainClickable(onClick = onTestIdentity).padding(horizontal = 18.dp, vertical = 10.dp),
                color = Color.White, fontSize = 15.sp,
            )
        }
    }
}

/** A local identity without a phone: a name, then the engine starts for it. */
@Composable
fun TestIdentityDialog(onDismiss: () -> Unit) {
    var name by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Any failure to move focus to the name field is ignored.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    ModalPanel(L("Test identity"), 380, onClose = onDismiss) {
        Text(
            L("Creates an identity on this computer only, for trying Norritix without a phone."),
            color = Color.White.copy(alpha = 0.65f), fontSize = 14.sp,
        )
        Spacer(Modifier.height(12.dp))
        PanelField(name, { name = it }, L("Your name"), Modifier.focusRequester(focus))
        Spacer(Modifier.height(14.dp))
        PanelButton(L("Create"), enabled = name.isNotBlank()) {
            // A random UUID serves as the identity id, and the name is trimmed.
            Identity.create(UUID.randomUUID().toString(), name.trim())
            // The identity is created and reported before the dialog closes.
            UiState.identityArrived()
            onDismiss()
        }
    }
}
