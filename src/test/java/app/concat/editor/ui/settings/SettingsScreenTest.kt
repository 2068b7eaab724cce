/*
 * Drives the settings screen on the in-memory engine, on a tall 400 by 1400 dp Robolectric screen,
 * covering the language picker, model downloads, log sharing and the about section. show() places
 * SettingsScreen inside ConcatTheme and captures both the SettingsViewModel from viewModel() and
 * the hosting Activity, so the tests can read the model's version flow and the activity's picked
 * language. Back taps are counted in backs. The share-log test clears FileProvider's static root
 * cache before and after it runs.
 */
package app.concat.editor.ui.settings

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import app.concat.editor.HostedComposeRule
import app.concat.editor.ui.theme.ConcatTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The settings screen as MainActivity shows it, on the in-memory engine. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class SettingsScreenTest {
    @get:Rule val hosted = HostedComposeRule()
    private val rule get() = hosted.compose
    private val app get() = RuntimeEnvironment.getApplication()
    private var backs = 0
    private lateinit var model: SettingsViewModel
    private lateinit var activity: Activity

    private fun show() = rule.setContent {
        ConcatTheme {
            model = viewModel()
            activity = LocalContext.current as Activity
            SettingsScreen(onBack = { backs++ }, model = model)
        }
    }

    /**
     * This waits for an exact count, not a minimum, for up to 30 s.
     */
    private fun waitFor(text: String, count: Int = 1) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().size == count }

    @Test fun pickingALanguageGoesThroughLocaleManager() {
        show()
        rule.onNodeWithText("Phone language").performClick()
        // Picking English is expected to store "en"; choosing Phone language again brings the
        // picked value back to null.
        rule.onNodeWithText("English").performClick()
        assertEquals("en", AppLanguage.picked(activity))
        rule.onNodeWithText("English").assertExists()
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Phone language").performClick()
        assertEquals(null, AppLanguage.picked(activity))
    }

    /** Built-in models read "Built in"; a download shows its bar, then Delete asks first and Keep keeps. */
    @Test fun modelsDownloadWithProgressAndDeleteAfterTheQuestion() {
        show()
        // At first two models read "Built in" and two offer "Download".
        waitFor("Built in", 2)
        waitFor("Download", 2)
        rule.onAllNodesWithText("Download")[0].performClick()
        // The bar shows from the tap (the store seeds the entry) until the engine's done.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).assertExists()
        // Once the engine finishes, the downloaded model's row offers Delete.
        waitFor("Delete")
        rule.onNodeWithText("Delete").performClick()
        // The question names the model and the space it frees; Keep closes the dialog without
        // deleting, so the row's Delete is tapped again.
        rule.onNodeWithText("Delete Listener, large? This frees 150 MB.").assertExists()
        rule.onNodeWithText("Keep").performClick()
        rule.onNodeWithText("Delete").performClick()
        // The dialog's Delete is told apart from the row's Delete by having a dialog ancestor.
        rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        // After the deletion both downloadable models offer Download again.
        waitFor("Download", 2)
    }

    /** FileProvider keeps each authority's roots in a static map, which outlives a test's folders. */
    private fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    @Test fun shareLogSaysSoWhenThereIsNoneThenSharesTheNewest() = try {
        forgetFileProviderRoots()
        show()
        rule.onNodeWithText("Share log").performClick()
        // No log folder exists yet, so a toast is shown and nothing is shared.
        assertEquals("There is no log to share yet.", ShadowToast.getTextOfLatestToast())
        val logs = File(app.filesDir, "app.concat.editor/logs").apply { mkdirs() }
        // old.log is dated 1000 ms after the epoch, so the freshly written new.log is the newest.
        File(logs, "old.log").apply { writeText("old"); setLastModified(1_000) }
        File(logs, "new.log").writeText("new")
        rule.onNodeWithText("Share log").performClick()
        // The log is sent inside a chooser that wraps a send intent, whose stream Uri comes from
        // the app's FileProvider authority.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("app.concat.editor.files", uri.authority)
        assertTrue(uri.path!!.endsWith("/new.log"))
        assertEquals("Log new.log", send.getStringExtra(Intent.EXTRA_SUBJECT))
    } finally {
        // The cache is cleared again even when an assertion fails.
        forgetFileProviderRoots()
    }

    @Test fun aboutCopiesTheAppAndEngineVersions() {
        show()
        rule.onNodeWithText("0.2.14 (16777742)").assertExists()
        // The engine version loads asynchronously, so copying waits for it; the report's second
        // line depends on it.
        rule.waitUntil(10_000) { model.version.value != null }
        rule.onNodeWithText("Copy version details").performClick()
        rule.onNodeWithText("Copied").assertExists()
        // The copied text is split into lines: the first holds the app line, the second the engine
        // line.
        val report = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.lines()
        assertEquals("Concat 0.2.14 (16777742)", report[0])
        assertEquals("Engine in-memory, API 1, in memory", report[1])
        rule.onNodeWithText("Back").performClick()
        assertEquals(1, backs)
    }
}
