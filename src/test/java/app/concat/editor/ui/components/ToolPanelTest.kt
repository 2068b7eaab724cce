/*
 * Renders ToolPanel titled Speed under HostedComposeRule. Its onDone is chosen from Compose state,
 * so setting withDone to false recomposes the panel without a done action.
 */
package app.concat.editor.ui.components

import app.concat.editor.HostedComposeRule
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ToolPanelTest {
    @get:Rule val hosted = HostedComposeRule()
    private val rule get() = hosted.compose

    /** Done and close are separate actions; without onDone the panel shows no done. */
    @Test fun doneAndCloseCallTheirOwnActions() {
        val calls = mutableListOf<String>()
        val withDone = mutableStateOf(true)
        rule.setContent {
            ToolPanel(
                title = "Speed",
                onClose = { calls += "close" },
                onDone = if (withDone.value) ({ calls += "done" }) else null,
            ) { Text("body") }
        }
        rule.onNodeWithText("Done").performClick()
        rule.onNodeWithText("Close").performClick()
        // The recorded order shows that each button ran only its own action, once.
        assertEquals(listOf("done", "close"), calls)
        withDone.value = false
        rule.onAllNodesWithText("Done").assertCountEquals(0)
    }
}
