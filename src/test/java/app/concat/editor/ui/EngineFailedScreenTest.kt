/*
 * Sets EngineFailedScreen inside ConcatTheme, with the failure held in Compose state so that
 * changing it recomposes the same screen. A failure with a message shows that message as exact
 * text. One without a message shows the bare class name, with no package.
 */
package app.concat.editor.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onNodeWithText
import app.concat.editor.HostedComposeRule
import app.concat.editor.ui.theme.ConcatTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The page MainActivity shows when the engine fails: the failure's message, else its class name. */
@RunWith(RobolectricTestRunner::class)
class EngineFailedScreenTest {
    @get:Rule val hosted = HostedComposeRule()

    @Test fun showsTheFailureOrItsClassName() {
        val failure = mutableStateOf<Throwable>(IllegalStateException("no GPU"))
        hosted.compose.setContent { ConcatTheme { EngineFailedScreen(failure.value) } }
        hosted.compose.onNodeWithText("no GPU").assertExists()
        failure.value = UnsupportedOperationException()
        hosted.compose.onNodeWithText("UnsupportedOperationException").assertExists()
    }
}
