package app.concat.editor.ui.components

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ToolPanelTest {
    private val rule = createComposeRule()

    // The app's manifest does not list the host activity the compose rule starts.
    private val hostActivity = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(hostActivity).around(rule)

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
        assertEquals(listOf("done", "close"), calls)
        withDone.value = false
        rule.onAllNodesWithText("Done").assertCountEquals(0)
    }
}
