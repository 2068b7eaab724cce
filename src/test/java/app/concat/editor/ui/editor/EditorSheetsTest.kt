/*
 * The editor's sheets through the real app on the in-memory engine: auto captions, a subtitle
 * import, text to speech, a voiceover take and an export, each ending in the clip, captions or file
 * it makes.
 */
package app.concat.editor.ui.editor

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModel
import app.concat.editor.ConcatApplication
import app.concat.editor.MainActivity
import app.concat.editor.forgetViewModelFactoryApplication
import app.concat.editor.api.ClipKind
import app.concat.editor.api.Commands
import app.concat.editor.api.ProjectView
import app.concat.editor.export.ExportState
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EditorSheetsTest {
    /**
     * The tests fill and check the same Application that the activity runs in.
     */
    private val app = RuntimeEnvironment.getApplication() as ConcatApplication
    private val compose = createAndroidComposeRule<MainActivity>()

    /** A saved project "trip" with one 5 s clip, there before the app starts. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // The outer link of the chain, so this runs before MainActivity starts.
        override fun before() = runBlocking<Unit> {
            forgetViewModelFactoryApplication()
            val at = app.api.createProject(app.projectsDir.absolutePath, "trip", 1080, 1920, 30)
            val video = File(app.mediaDir, "beach.mp4").apply { writeBytes(ByteArray(16)) }
            // The imported id goes straight into one sequence from 0 s; the `!!` fails the setup
            // if the import makes no item.
            app.api.apply(at, Commands.addClipsInSequence(listOf(app.api.import(at, video.absolutePath).createdId!!), 0.0))
            app.api.close(at, true)
        }
    }).around(compose)

    /**
     * Finds the first view model of type T in the activity's store; firstNotNullOf throws if there
     * is none yet.
     */
    private inline fun <reified T : ViewModel> vm(): T =
        compose.activity.viewModelStore.let { store -> store.keys().firstNotNullOf { store[it] as? T } }
    /**
     * Throws until the editor exists and has loaded its view, which `open` uses as its signal.
     */
    private val view: ProjectView get() = vm<EditorViewModel>().ui.value.view!!

    /** Waits in real time too, idling the app between looks: the engine works on its own threads. */
    private fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        // Ten seconds by default; the export waits 60.
        val end = System.currentTimeMillis() + seconds * 1_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            compose.waitForIdle()
        }
    }

    /**
     * With `substring`, any text node that contains [text] counts.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Opens "trip" from the projects list, then the rail's [tools] in turn. */
    private fun open(vararg tools: String) {
        waitFor { shown("trip") }
        compose.onNodeWithText("trip").performClick()
        // The getter throws until the project view is loaded, so a success means the editor is
        // ready.
        waitFor { runCatching { view }.isSuccess }
        // The tools open in order, e.g. "Text" and then "Auto captions" inside it.
        for (tool in tools) compose.onNodeWithText(tool).performScrollTo().performClick()
    }

    /**
     * Presses the enabled button [text] in the sheet, which may sit below its scrolled fold; the
     * export sheet's window comes after the screen's, so its button is the last one.
     */
    private fun press(text: String) {
        // The match must also be clickable and enabled, so a disabled button is waited out rather
        // than pressed.
        val button = hasText(text) and hasClickAction() and isEnabled()
        waitFor { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        // The click goes through the semantics action, so it needs no scroll or hit test to reach
        // the button.
        compose.onAllNodes(button).onLast().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Answers the runtime permission the app asked for last. */
    private fun answer(granted: Boolean) {
        // The permission request that Robolectric recorded as last made by the activity.
        val asked = shadowOf(compose.activity).lastRequestedPermission
        // The grant is also made on the app, so later permission checks agree with the answer
        // given.
        if (granted) shadowOf(app).grantPermissions(*asked.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        compose.runOnUiThread {
            // As the system does when it answers: the activity takes one request at a time.
            Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }
                .set(compose.activity, false)
            // The one-element result array answers a request for a single permission.
            compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(1) { result })
        }
    }

    @Test
    fun transcribesReviewsAndPlacesCaptionsInTheChosenStyleAndLayout() {
        open("Text", "Auto captions")
        // The sheet lists the clip that it will transcribe.
        waitFor { shown("beach.mp4 at 00:00.00") }
        // The style and the layout are chosen before transcribing, and the captions placed later
        // must carry them.
        compose.onNodeWithText("Box").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("One word at a time").performSemanticsAction(SemanticsActions.OnClick)
        press("Transcribe")
        waitFor { shown("2 lines heard") }
        for (line in listOf("beach.mp4 at 0.0 s", "beach.mp4 at 2.5 s")) compose.onNodeWithText(line).assertIsDisplayed()
        // Replaces the first heard line, so the placed clip shows that the review edit is used.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Hello there")
        press("Place captions")
        waitFor { view.clips.any { it.kind == ClipKind.Text && it.text?.optString("content") == "Hello there" } }
        // The captions settings are kept on the last track, the lane the captions went on.
        val captions = view.tracks.last().captions!!
        assertEquals("concat.box", captions.getString("styleId"))
        // "One word at a time" is stored as one word per line.
        assertEquals(1, captions.getJSONObject("layout").getInt("wordsPerLine"))
        // The sheet closes once the captions are placed.
        assertFalse(shown("Place captions"))
    }

    @Test
    fun importsAnSrtFileAsCaptions() {
        open("Text", "Auto captions")
        val srt = File(app.cacheDir, "trip.srt").apply {
            // Two SRT cues, at 0.5–2 s and 2.5–4 s.
            writeText("1\n00:00:00,500 --> 00:00:02,000\nFirst line\n\n2\n00:00:02,500 --> 00:00:04,000\nSecond line\n")
        }
        press("Import an SRT file")
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(srt)))
        // Each cue becomes one text clip, in cue order.
        waitFor { view.clips.filter { it.kind == ClipKind.Text }.map { it.text?.optString("content") } == listOf("First line", "Second line") }
    }

    @Test
    fun speaksTheTextIntoAClipAtThePlayhead() {
        open("Audio", "Text to speech")
        // Puts the playhead at 2 s, where the spoken clip must start.
        compose.runOnUiThread { vm<EditorViewModel>().scrubTo(2.0) }
        compose.onNode(hasSetTextAction()).performTextInput("Welcome to the beach")
        press("Speak")
        waitFor { view.clips.any { it.kind == ClipKind.Audio && it.start == 2.0 } }
        assertTrue(view.clips.first { it.kind == ClipKind.Audio }.name.endsWith(".wav"))
        // The sheet closes once the clip is placed.
        waitFor { !shown("Speak") }
    }

    @Test
    fun recordsAVoiceoverAfterThePermissionAndCountInThenDiscardsOrPlacesTheTake() {
        open("Audio", "Voiceover")
        // The record button is the clickable node beside the "Tap to record" text; the unmerged
        // tree keeps those nodes apart.
        val record = hasClickAction() and hasAnySibling(hasText("Tap to record", substring = true))
        compose.onNode(record, useUnmergedTree = true).performClick()
        answer(granted = false)
        // A refusal leaves the sheet at its prompt, ready for another try.
        assertTrue(shown("Tap to record. A short count-in comes first."))
        compose.onNode(record, useUnmergedTree = true).performClick()
        answer(granted = true)
        // Robolectric's recorder writes nothing: the take is what lands in its output file.
        fun take(): File {
            waitFor { shown("3") }
            // Runs the main looper 3.1 s ahead, through the count-in that starts at "3".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_100))
            waitFor { shown("Stop and place") }
            // Reads the sheet's private recorder to find the file it records into.
            val recorder = VoiceoverViewModel::class.java.getDeclaredField("recorder").apply { isAccessible = true }
                .get(vm<VoiceoverViewModel>()) as MediaRecorder
            // Writes 64 bytes there, because Robolectric's recorder writes nothing.
            return File(shadowOf(recorder).outputPath).apply { writeBytes(ByteArray(64)) }
        }
        val dropped = take()
        compose.onNodeWithText("Discard").performClick()
        // Discard deletes the take's file.
        assertFalse(dropped.exists())
        compose.onNode(record, useUnmergedTree = true).performClick()
        val take = take()
        // Takes are recorded straight into the app's media folder.
        assertEquals(app.mediaDir, take.parentFile)
        compose.onNodeWithText("Stop and place").performClick()
        waitFor { view.clips.any { it.kind == ClipKind.Audio && it.name == take.name } }
    }

    @Test
    fun exportsAfterTheNotificationQuestionSharesThenCancelsTheNextOne() {
        open()
        compose.onNode(hasText("Export") and hasClickAction()).performClick()
        compose.onNodeWithText("480p").performSemanticsAction(SemanticsActions.OnClick)
        // Waits for the sheet's "About…" line to show for the chosen quality before exporting.
        waitFor { shown("About", substring = true) }
        press("Export")
        // A refused notification still exports.
        answer(granted = false)
        // The export runs on other threads, so this waits up to 60 s.
        waitFor(60) { shown("Exported") }
        // The export ran through ExportService.
        assertEquals("app.concat.editor.export.ExportService", shadowOf(app).nextStartedService.component?.className)
        val done = app.exports.state.value as ExportState.Done
        // The export sheet's last choice keeps 480 as the short side.
        assertEquals(480, app.exports.lastChoice.shortSide)
        assertTrue(done.file.length() > 0)
        // Saved into Movies with its bytes, and shared from there.
        assertTrue(shown("Saved to Movies"))
        // The copy published to Movies has the same bytes as the exported file.
        assertArrayEquals(done.file.readBytes(), app.contentResolver.openInputStream(done.published!!)!!.use { it.readBytes() })
        press("Share")
        // The share chooser wraps the send intent in EXTRA_INTENT.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared stream is the published copy, not the export's own file.
        assertEquals(done.published, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        press("Done")
        waitFor { !shown("Exported") }
        compose.onNode(hasText("Export") and hasClickAction()).performClick()
        compose.onNodeWithText("1080p").performSemanticsAction(SemanticsActions.OnClick)
        press("Export")
        // Permission is granted this time, and the second export starts.
        answer(granted = true)
        waitFor { shown("Exporting trip") }
        // Cancels the export while it runs.
        press("Cancel")
        waitFor { shown("Export cancelled") }
        press("Back")
        // "Back" returns the sheet to its quality choice.
        waitFor { shown("Quality") }
    }
}
