package pro.norritix.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

/**
 * Point d'entrée de la fenêtre desktop.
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
        SouverainsTheme {
            // Fenêtre redimensionnable et maximisable (pas de taille fixe).
            val windowState = rememberWindowState(
                size = DpSize(1280.dp, 820.dp),
                position = WindowPosition.Aligned(Alignment.Center),
            )
            Window(
                onCloseRequest = ::exitApplication,
                title = "Norritix's",
                icon = painterResource("app-icon.png"),
                state = windowState,
                minimumSize = DpSize(960.dp, 640.dp),
            ) {
                // Icône de la barre des tâches, lancée après l'init de l'UI.
                LaunchedEffect(Unit) { pro.norritix.peers3.desktop.IdenticonTaskbar.start(mainFrame = null) }
                App()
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
    // peerId keeps the full string, prefix included, for groups too.
    UiState.openChat(ChatTarget(peerId = chat, name = name, groupId = groupId))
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
