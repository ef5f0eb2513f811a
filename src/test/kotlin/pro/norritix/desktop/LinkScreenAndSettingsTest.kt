/*
 * Checks the link screen, the path from the root view to a test identity, and a settings toggle,
 * all against one server booted in init. With the per-class lifecycle, the server is booted once,
 * so an identity created in one test persists into the others.
 */
package pro.norritix.desktop

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import org.junit.jupiter.api.TestInstance
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import pro.norritix.shared.Identity
import pro.norritix.shared.TestSupport

/** The link screen, the test identity and the settings page. */
@OptIn(ExperimentalTestApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LinkScreenAndSettingsTest {
    init { TestSupport.boot() }

    @Test fun linkScreenShowsACode() = runComposeUiTest {
        setContent { LinkPhoneScreen {} }
        // A link code is any text made of two hyphen-joined groups of four characters from A–Z and
        // 2–9.
        val code = SemanticsMatcher("a link code") { n ->
            n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { Regex("[A-Z2-9]{4}-[A-Z2-9]{4}").matches(it.text) }
        }
        onNode(code).assertExists()
        onNodeWithContentDescription("QR code of the link code").assertExists()
    }

    @Test fun testIdentityBringsTheMainShell() = runComposeUiTest {
        setContent { RootView() }
        onNodeWithText("Use a test identity").performClick()
        // onNode fails unless exactly one text field matches, so the name field must be the only
        // one on the form.
        onNode(hasSetTextAction()).performTextInput("Ada")
        onNodeWithText("Create").performClick()
        waitUntil(timeoutMillis = 5_000) { UiState.hasIdentity }
        onNodeWithContentDescription("Settings").assertExists()
        assertTrue(Identity.hasProfile())
    }

    @Test fun settingsTogglesAPreference() = runComposeUiTest {
        // Reads the current value first, so the test works whichever way the preference starts.
        val before = Identity.friendsListView()
        setContent { SettingsScreen() }
        // The switch is found by being toggleable and carrying this label.
        onNode(isToggleable() and hasText("Show friends as a list")).performClick()
        waitForIdle()
        assertEquals(!before, Identity.friendsListView())
        // The click must update both the stored identity preference and UiState.listView.
        assertEquals(!before, UiState.listView)
    }
}
