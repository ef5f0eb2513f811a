package pro.norritix.desktop

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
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
            Banners.setShow { title, body, quiet ->
                trayState.sendNotification(Notification(title, body, if (quiet) Notification.Type.None else Notification.Type.Info))
            }
        }
        // « Envoyer vers… » sous une fenêtre masquée → rend la fenêtre visible.
        LaunchedEffect(SendTo.showRequests) { if (SendTo.showRequests > 0) visible = true }

        val wState = rememberWindowState(
            width = 1100.dp,
            height = 760.dp,
        )
        Window(
            onCloseRequest = { visible = false },
            state = wState,
            visible = visible,
            title = if (unread > 0) "Norritix Desktop ($unread)" else "Norritix Desktop",
            icon = icon,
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
