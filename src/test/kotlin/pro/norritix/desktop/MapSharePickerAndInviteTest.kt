/*
 * Drives three desktop screens under the Compose UI test harness: the map page at a fixed centre,
 * the share picker's list of capture sources, and the invite dialog that shows my id. The init
 * block sets the temporary home and the map centre as system properties, so the screens read them
 * when they compose.
 */
package pro.norritix.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import pro.norritix.shared.Identity
import java.nio.file.Files
import kotlin.test.Test

/** Map page, share picker and invite dialog. */
@OptIn(ExperimentalTestApi::class)
class MapSharePickerAndInviteTest {
    /**
     * Runs for each test instance, before any screen is composed, so the home and map centre are
     * set before the screens read them.
     */
    init {
        System.setProperty("norritix.home", Files.createTempDirectory("map-share-invite").toString())
        System.setProperty("norritix.map.center", "52.37,4.89")
    }

    @Test fun mapScreenShowsTheDefaultCentre() = runComposeUiTest {
        setContent { MapScreen() }
        // The centre property "52.37,4.89" is shown with five decimals per coordinate.
        onNodeWithText("52.37000, 4.89000").assertExists()
        onNodeWithText("No map tile server is set").assertExists()
    }

    @Test fun sharePickerListsSources() = runComposeUiTest {
        var picked: pro.norritix.shared.DesktopSources.Source? = null
        setContent { SharePicker(onClose = {}, onPick = { picked = it }) }
        onNodeWithText("Share screen").assertExists()
        val screens = pro.norritix.shared.DesktopSources.screens()
        // The "Screens" heading should appear exactly once when the platform reports any screen
        // and not at all when it reports none; the wait gives the picker up to 5 s to list its
        // sources.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(androidx.compose.ui.test.hasText("Screens")).fetchSemanticsNodes().size == (if (screens.isEmpty()) 0 else 1) }
        // With a single screen, its entry is labelled "Entire screen".
        if (screens.size == 1) onNodeWithText("Entire screen").assertExists()
    }

    @Test fun inviteShowsMyId() = runComposeUiTest {
        Identity.create("inv-0001", "Me")
        setContent { InviteDialog {} }
        onNodeWithText("inv-0001").assertExists()
    }
}
