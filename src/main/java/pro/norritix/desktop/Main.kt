package pro.norritix.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import java.awt.Dimension
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.awt.event.WindowStateListener
import org.jetbrains.compose.resources.painterResource
import pro.norritix.desktop.resources.Res
import pro.norritix.desktop.resources.logo_norritix
import pro.norritix.shared.AppFocus
import pro.norritix.shared.CallManager
import pro.norritix.shared.GroupCallManager
import pro.norritix.shared.L
import pro.norritix.shared.SignalingClient

/**
 * Entrée JVM (desktop). L'app vit dans l'icône de barre système :
 * fermer la fenêtre la MASQUE (la sortie = menu Quitter).
 */
fun main(args: Array<String>) {
    // Mono-instance : si une fenêtre existe déjà, on lui passe les fichiers puis
    // on s'éteint (sans ouvrir de fenêtre).
    if (!SingleInstance.acquire(args)) return
    // Une seule fois, au démarrage.
    UiState.start()
    // « Envoyer vers Norritix » dans l'explorateur.
    SendTo.ensureShortcut()
    // Médias reçus effacés à chaque démarrage (avant l'UI).
    MediaExport.cleanup()
    // Fichiers passés au lancement (ouverture avec Norritix comme appli par défaut).
    SendTo.receive(args.toList(), background = false)
    // Runs before application so demo data is already in UiState when the first frame reads it.
    applyDevHooks()
    Doorbell.install()
    ToneLoop.install()
    Banners.install()
    // Rappel de rendez-vous.
    MeetingAlertHost.install()
    // Blocks until the application exits, so all setup above must finish first.
    application {
        var visible by remember { mutableStateOf(true) }
        val trayState = rememberTrayState()
        val icon = painterResource(Res.drawable.logo_norritix)
        val unread = UiState.friends.sumOf { it.unread } + UiState.groups.sumOf { it.unread }
        val trayTitle = if (unread > 0) L("Norritix Desktop — {0} unread", unread) else "Norritix Desktop"

        Tray(
            icon = icon,
            state = trayState,
            tooltip = trayTitle,
            onAction = { visible = true },
        ) {
            Item(L("Open Norritix"), onClick = { visible = true })
            Separator()
            Item(L("Quit"), onClick = {
                // Raccroche l'appel actif s'il existe, sinon annule l'appel sortant.
                runCatching { if (CallManager.active.value != null) CallManager.endActive() else CallManager.cancelOutgoing() }
                // Quitte une session d'appel de groupe active.
                runCatching { if (GroupCallManager.session.value != null) GroupCallManager.leaveCall() }
                exitApplication()
            })
        }

        // Les bannières passent par les notifications de la barre système.
        LaunchedEffect(Unit) {
            Banners.show = { title, body, quiet ->
                trayState.sendNotification(Notification(title, body, if (quiet) Notification.Type.None else Notification.Type.Info))
            }
        }
        // « Envoyer vers… » sous une fenêtre masquée → rend la fenêtre visible.
        LaunchedEffect(SendTo.showRequests) { if (SendTo.showRequests > 0) visible = true }

        // Fenêtre redimensionnable et maximisable (pas de taille fixe).
        val wState = rememberWindowState(
            width = 1100.dp,
            height = 760.dp,
            position = WindowPosition.Aligned(Alignment.Center),
        )
        Window(
            onCloseRequest = { visible = false },
            state = wState,
            visible = visible,
            title = if (unread > 0) "Norritix Desktop ($unread)" else "Norritix Desktop",
            icon = androidx.compose.ui.res.painterResource("app-icon.png"),
        ) {
            window.minimumSize = Dimension(720, 560)
            // Focus/minimisation : on ne déclare la fenêtre visible que si elle est
            // NOMINALEMENT visible ET non iconifiée.
            DisposableEffect(Unit) {
                val onFocus = object : WindowFocusListener {
                    override fun windowGainedFocus(e: WindowEvent?) {
                        AppFocus.setForeground(true)
                    }

                    override fun windowLostFocus(e: WindowEvent?) {
                        AppFocus.setForeground(false)
                    }
                }
                // `visible` is read from state when the event fires, so a hidden window is never
                // reported visible, even when it is de-iconified.
                val onState = WindowStateListener { e ->
                    SignalingClient.reportWindowVisible(
                        (e.newState and java.awt.Frame.ICONIFIED) == 0 && visible
                    )
                }
                window.addWindowFocusListener(onFocus)
                window.addWindowStateListener(onState)
                // Removes both listeners so a disposed window keeps no handlers.
                onDispose {
                    window.removeWindowFocusListener(onFocus)
                    window.removeWindowStateListener(onState)
                }
            }
            LaunchedEffect(visible) {
                // Runs again on every change of `visible` and reports it together with the current
                // iconified bit.
                SignalingClient.reportWindowVisible(visible && (window.extendedState and java.awt.Frame.ICONIFIED) == 0)
                // A hidden window is always reported as not in the foreground, while showing it
                // raises it.
                if (!visible) AppFocus.setForeground(false) else window.toFront()
            }
            // Demande d'affichage (« Envoyer vers… ») : on ramène la fenêtre au premier plan,
            // déminimisation incluse. L'alwaysOnTop transitoire force le premier plan ; restitué aussitôt.
            LaunchedEffect(SendTo.showRequests) {
                // At zero nothing is raised; only a positive count brings the window forward.
                if (SendTo.showRequests == 0) return@LaunchedEffect
                if ((window.extendedState and java.awt.Frame.ICONIFIED) != 0) {
                    // Clears only the ICONIFIED bit, so other state bits such as maximization are
                    // kept: MAXIMIZED_BOTH | ICONIFIED becomes MAXIMIZED_BOTH.
                    window.extendedState = window.extendedState and java.awt.Frame.ICONIFIED.inv()
                }
                // Turning alwaysOnTop on around toFront() forces the window to the front, and it
                // is turned off right after so the window does not stay pinned above others.
                window.isAlwaysOnTop = true
                window.toFront()
                window.isAlwaysOnTop = false
            }
            SouverainsTheme {
                RootView()
            }
        }
    }
}

/**
 * Portes d'essai via environnement (recette de design/test, inertes par défaut) :
 * `PEERS_DEMO=1` charge le jeu de comptes factices dans le tiroir ; s'ajoute
 * `PEERS_DEMO_CHAT=<id-contact|group-<gid>>` pour ouvrir cette conversation.
 */
private fun applyDevHooks() {
    // Any value but exactly "1", including unset, leaves the hooks inert.
    if (System.getenv("PEERS_DEMO") != "1") return
    UiState.loadDemo()
    val chat = System.getenv("PEERS_DEMO_CHAT") ?: return
    // Only a numeric suffix yields a group: "group-12" gives 12, while "group-x" gives null and is
    // handled as a contact id.
    val groupId = if (chat.startsWith("group-")) chat.removePrefix("group-").toIntOrNull() else null
    // The name comes from the contact whose id equals the raw string, then the group with that id,
    // and otherwise the raw string itself.
    val name = UiState.friends.find { it.id == chat }?.name
        ?: UiState.groups.find { groupId != null && it.id == groupId }?.name ?: chat
    // The key keeps the full string, prefix included, for groups too.
    UiState.openChat(ChatTarget(key = chat, name = name, groupId = groupId))
}

/** Palette Norritix's : noir / jaune / orange sur fond sombre. */
@Composable
fun SouverainsTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Brand.orange,
            onPrimary = Color.White,
            secondary = Brand.yellow,
            background = Color.Black,
            onBackground = Color.White,
            surface = Brand.surfacePanel,
            onSurface = Color.White,
        ),
        content = content,
    )
}
