/*
 * The editor's jobs through the real app on the in-memory engine: MainActivity starts on the
 * projects list, a project is opened from it, and each job is driven through the screen (the
 * rail, the transport, gestures on the timeline and the preview); the engine's project is checked.
 */
package app.concat.editor.ui.editor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import app.concat.editor.ConcatApplication
import app.concat.editor.MainActivity
import app.concat.editor.forgetViewModelFactoryApplication
import app.concat.editor.api.ClipKind
import app.concat.editor.api.Commands
import app.concat.editor.api.ProjectView
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
import org.robolectric.annotation.GraphicsMode

/**
 * A saved project "trip": two clips on the main lane, a sound on a lane above, and a short text.
 * Every test runs in one JVM, and the view model factory would keep the first test's Application.
 */
private fun trip(app: ConcatApplication): String = runBlocking {
    // Called before any engine or activity work, so the view model factory picks up this test's
    // Application when MainActivity starts.
    forgetViewModelFactoryApplication()
    // The returned path names the project in every later api call, and the tests keep it in
    // `path`.
    val at = app.api.createProject(app.projectsDir.absolutePath, "trip", 1080, 1920, 30)
    // The media files only have to exist with some bytes in them; each holds 16 zero bytes.
    val video = File(app.mediaDir, "beach.mp4").apply { writeBytes(ByteArray(16)) }
    val sound = File(app.mediaDir, "song.wav").apply { writeBytes(ByteArray(16)) }
    // The `!!` fails the setup at once if an import makes no item, before any activity starts.
    val v = app.api.import(at, video.absolutePath).createdId!!
    val s = app.api.import(at, sound.absolutePath).createdId!!
    // The same video is placed twice from 0 s, which gives the 00:10 total that the first test
    // reads.
    app.api.apply(at, Commands.addClipsInSequence(listOf(v, v), 0.0))
    // The new lane is taken as the last track in the view that the command returns.
    val lane = app.api.apply(at, Commands.addTrack(false)).tracks.last().id
    app.api.apply(at, Commands.addClip(s, lane, 1.0, false))
    // The text starts at 0 s, and the tests later tap it or carry it at 0.4 s on its lane.
    app.api.apply(at, Commands.addTextClip(0.0, Commands.textStyle("Hello", 0.08, "#ffffff"), 0.8))
    // The project is closed with its changes kept, so the app opens it fresh from storage.
    app.api.close(at, true)
    at
}

/**
 * Native graphics let the first test draw the real window into a bitmap, and the fixed screen size
 * keeps the timeline and preview geometry the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class EditorScreenTest {
    /**
     * This is the same Application that `trip` fills and that the activity runs in.
     */
    private val app = RuntimeEnvironment.getApplication() as ConcatApplication
    /**
     * Set by the rule chain before each test, then used for engine calls made outside the screen.
     */
    private lateinit var path: String
    private val compose = createAndroidComposeRule<MainActivity>()

    /** The project is saved before the app starts, so the projects list shows it. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // Runs before the compose rule starts the activity, as the outer link of the chain.
            path = trip(app)
        }
    }).around(compose)

    /**
     * Scans the activity's view model store for the first EditorViewModel; it stays null until a
     * project is opened, and `open` polls for that.
     */
    private val editor: EditorViewModel?
        get() = compose.activity.viewModelStore.let { store -> store.keys().firstNotNullOfOrNull { store[it] as? EditorViewModel } }
    /**
     * Throws when no editor is open, so it is only read after `open`.
     */
    private val model: EditorViewModel get() = editor!!
    /**
     * Throws until the editor has loaded its project view.
     */
    private val view: ProjectView get() = model.ui.value.view!!
    /**
     * The activity's density, used to turn the timeline's dp sizes into the pixels that touch
     * input takes.
     */
    private val density get() = Density(compose.activity)

    /** Opens "trip" from the projects list and waits for its project. */
    private fun open() {
        // Polls because the projects list fills in only after the saved projects are read.
        waitFor { compose.onAllNodesWithText("trip").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("trip").performClick()
        // Opening is done once the editor's ui state holds a project view.
        waitFor { editor?.ui?.value?.view != null }
    }

    /** Clicks the tool or transport button showing [text], scrolled into view. */
    private fun press(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Waits in real time too: the engine works on its own threads. */
    private fun waitFor(done: () -> Boolean) {
        // Gives up after 5 s; `check` then throws IllegalStateException with "timed out", which
        // fails the test.
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The sleep gives the engine's threads real time, and waitForIdle lets Compose take up
            // whatever they produced.
            Thread.sleep(10)
            compose.waitForIdle()
        }
    }

    /**
     * Reads the main lane from `mainTrackIndex` on each call, so it follows the lane if that
     * changes.
     */
    private fun mainClips() = view.clips.filter { it.trackId == view.tracks[mainTrackIndex(view)].id }

    /** Where time [t] on [trackId]'s lane is drawn on the timeline (the needle is in the middle). */
    private fun lane(t: Double, trackId: String): Offset {
        // The size is in pixels and is read on each call, after any layout change.
        val size = compose.onNodeWithTag("timeline").fetchSemanticsNode().size
        // Uses the same row layout as the screen, so the returned y lands on the lane that is
        // drawn.
        val layout = layoutLanes(view, size.height.toFloat(), null, density)
        // The needle sits at half the width, and each second away from the playhead adds 64 dp; at
        // 1 px per dp with the playhead at 0 s, t = 2.0 lands 128 px right of centre.
        val x = size.width / 2f + ((t - model.ui.value.position) * with(density) { 64.dp.toPx() }).toFloat()
        // The y is the centre of the row that holds the track.
        return Offset(x, layout.rows[layout.rowOfTrack(trackId)].centre)
    }

    /** Taps the clip drawn at [t] on [trackId]'s lane; a tap waits out the long press. */
    private fun tap(t: Double, trackId: String) =
        compose.onNodeWithTag("timeline").performTouchInput { click(lane(t, trackId)) }

    /** A long press on [from], carried to [to]. */
    private fun carry(from: Offset, to: Offset) {
        // Presses and holds the pointer while the main clock runs 1 s, so the long press fires
        // before any movement.
        compose.onNodeWithTag("timeline").performTouchInput { down(from) }
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithTag("timeline").performTouchInput {
            // Ten equal steps; step k lands k/10 of the way there, so the last one ends exactly on
            // `to`.
            repeat(10) { moveTo(from + (to - from) * ((it + 1) / 10f)) }
            up()
        }
    }

    /** A pick from the photos or files: the started picker answers with [file]. */
    private fun pick(file: File) {
        // Robolectric keeps the picker intent that the app started for a result.
        val shadow = shadowOf(compose.activity)
        val started = shadow.nextStartedActivityForResult
        // Answers that intent with RESULT_OK and a file Uri, as a picker would when the user
        // chooses a file.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun opensFromTheProjectsListWithPreviewTimelineFilmstripsAndWaveforms() {
        open()
        // Two 5 s clips make the 10 s total shown in the transport.
        compose.onNodeWithText("00:00 / 00:10").assertExists()
        waitFor { model.preview != null }
        // Drawing the timeline asks for the strips and the peaks.
        compose.runOnUiThread {
            val root = compose.activity.window.decorView
            // Drawing the whole decor view into an ARGB_8888 bitmap on the UI thread runs the
            // timeline's draw code.
            root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        }
        val song = view.media.first { it.kind == "audio" }.path
        // The peaks come from other threads, so this polls for them and for the media version to
        // reach 2.
        waitFor { app.media.peaks(path, song) != null && app.media.version >= 2 }
    }

    @Test
    fun playsPausesAndScrubs() {
        open()
        compose.onNodeWithText("Play").performClick()
        waitFor { model.ui.value.playing }
        compose.onNodeWithText("Pause").performClick()
        waitFor { !model.ui.value.playing }
        val at = model.ui.value.position
        // Dragging the timeline left by 300 px brings later times under the centre needle, so the
        // position moves forward.
        compose.onNodeWithTag("timeline").performTouchInput { swipeLeft(centerX, centerX - 300f) }
        waitFor { model.ui.value.position > at + 1.0 }
    }

    @Test
    fun importsMediaOntoTheMainLaneAndAnOverlay() {
        open()
        // Placed in the cache dir, outside the project's media, as a picked file would be.
        val file = File(app.cacheDir, "dive.mp4").apply { writeBytes(ByteArray(16)) }
        val tracks = view.tracks.size
        press("Media")
        pick(file)
        // The main lane grows from its two clips to three.
        waitFor { mainClips().size == 3 }
        press("Overlay")
        pick(file)
        // The overlay makes a new lane at the end of the tracks, and the picked clip is the only
        // one on it.
        waitFor { view.tracks.size == tracks + 1 && view.clips.count { it.trackId == view.tracks.last().id } == 1 }
    }

    @Test
    fun selectsSplitsDuplicatesAndDeletes() {
        open()
        // Runs on the UI thread and puts the playhead at 2 s, inside the first 5 s clip.
        compose.runOnUiThread { model.scrubTo(2.0) }
        // With the playhead at 2 s, `lane` puts this tap at the needle, on the first clip.
        tap(2.0, mainClips().first().trackId)
        waitFor { model.ui.value.selected == mainClips().first().id }
        press("Split")
        // Split turns one clip into two, so the main lane goes from 2 clips to 3.
        waitFor { mainClips().size == 3 }
        press("Duplicate")
        waitFor { mainClips().size == 4 }
        press("Delete")
        waitFor { mainClips().size == 3 }
    }

    @Test
    fun carriesAClipToAnotherLaneAndToANewLane() {
        open()
        val text = view.clips.first { it.kind == ClipKind.Text }
        val sound = view.clips.first { it.kind == ClipKind.Audio }
        // The move keeps the same time (0.4 s) and changes only the lane, from the text's lane to
        // the sound's lane.
        carry(lane(0.4, text.trackId), lane(0.4, sound.trackId))
        waitFor { view.clip(text.id)?.trackId == sound.trackId }
        val lanes = view.tracks.map { it.id }
        val first = mainClips().first()
        // Dropped 32 dp from the top of the timeline, a spot the test expects to make a new lane.
        carry(lane(2.0, first.trackId), Offset(lane(2.0, first.trackId).x, with(density) { 32.dp.toPx() }))
        // A new lane exists, and the clip sits on a lane that was not there before.
        waitFor { view.tracks.size == lanes.size + 1 && view.clip(first.id)?.trackId !in lanes }
    }

    @Test
    fun trimsTheSelectedClipByItsHandle() {
        open()
        val first = mainClips().first()
        tap(2.0, first.trackId)
        waitFor { model.ui.value.selected == first.id }
        // Starts 7 dp left of the clip's start edge, where the selected clip's handle is grabbed.
        val start = lane(first.start, first.trackId) - Offset(with(density) { 7.dp.toPx() }, 0f)
        compose.onNodeWithTag("timeline").performTouchInput {
            down(start)
            // Eight steps of 8 dp make 64 dp, about one second at the timeline's scale, so the
            // start moves about 1 s later; the check below needs more than 0.5 s.
            repeat(8) { moveBy(Offset(with(density) { 8.dp.toPx() }, 0f)) }
            up()
        }
        waitFor { view.clip(first.id)!!.duration < first.duration - 0.5 }
    }

    @Test
    fun movesTheTextOnThePreviewAndResetsIt() {
        open()
        val text = view.clips.first { it.kind == ClipKind.Text }
        compose.onNodeWithTag("preview").performTouchInput {
            down(center)
            // Drags 80 px to the right from the preview's centre, where the text is drawn at 0 s.
            repeat(8) { moveBy(Offset(10f, 0f)) }
            up()
        }
        // The offset is a fraction of the preview's width, so 80 px gives far more than 0.05.
        waitFor { (view.clip(text.id)?.offsetX ?: 0.0) > 0.05 }
        // The drag on the preview also selects the text.
        assertEquals(text.id, model.ui.value.selected)
        press("Reset")
        waitFor { view.clip(text.id)!!.let { it.scale == 1.0 && it.offsetX == 0.0 && it.offsetY == 0.0 && it.rotation == 0.0 } }
    }

    /** A two-finger drag goes on with the finger that stays, from where the two left the text. */
    @Test
    fun keepsAPinchedTextWhereItWasWhenOneFingerLifts() {
        open()
        val text = view.clips.first { it.kind == ClipKind.Text }
        compose.onNodeWithTag("preview").performTouchInput {
            down(0, center)
            // The second finger goes down 60 px below the first, then both move together.
            down(1, center + Offset(0f, 60f))
            repeat(5) {
                updatePointerBy(0, Offset(8f, 0f))
                updatePointerBy(1, Offset(8f, 0f))
                move()
            }
            up(0)
            // Finger 0 has lifted, so only finger 1 moves, by 1 px more.
            moveBy(1, Offset(1f, 0f))
            up(1)
        }
        waitFor { view.clip(text.id)!!.offsetX != 0.0 }
        val size = compose.onNodeWithTag("preview").fetchSemanticsNode().size
        // The drag totals 5 × 8 + 1 = 41 px, taken as a fraction of the width, within 2 px.
        assertEquals(41.0 / size.width, view.clip(text.id)!!.offsetX, 2.0 / size.width)
        // The y offset stays at 0 even though the remaining finger began 60 px lower, so the text
        // does not jump when one finger lifts.
        assertEquals(0.0, view.clip(text.id)!!.offsetY, 2.0 / size.height)
    }

    /** The text lies on the first lane, which is the main one until a video lands on another. */
    @Test
    fun picksTheTextOverAVideoThatTookTheMainLaneAfterOpening() {
        runBlocking {
            // Works on the saved project before the activity opens it.
            val before = app.api.open(path)
            val text = before.clips.first { it.kind == ClipKind.Text }
            // With the videos gone and the text moved to the first track, the text's lane is the
            // main lane when the project opens.
            app.api.apply(path, Commands.removeClips(before.clips.filter { it.kind == ClipKind.Video }.map { it.id }))
            app.api.apply(path, Commands.moveClips(listOf(Triple(text.id, 0.0, before.tracks.first().id))))
            app.api.close(path, true)
        }
        open()
        val text = view.clips.first { it.kind == ClipKind.Text }
        // A tap beside the text starts the preview's gesture handler while the text's lane is main.
        compose.onNodeWithTag("preview").performTouchInput { click(Offset(5f, 5f)) }
        press("Media")
        pick(File(app.cacheDir, "dive.mp4").apply { writeBytes(ByteArray(16)) })
        waitFor { view.clips.any { it.kind == ClipKind.Video } }
        // After the import, the main lane is a different lane from the text's.
        assertNotEquals(text.trackId, view.tracks[mainTrackIndex(view)].id)
        compose.onNodeWithTag("preview").performTouchInput { click(center) }
        // A tap on the centre still picks the text after the main lane has changed.
        waitFor { model.ui.value.selected == text.id }
    }

    @Test
    fun setsAndClearsAKeyframe() {
        open()
        val text = view.clips.first { it.kind == ClipKind.Text }
        tap(0.4, text.trackId)
        waitFor { model.ui.value.selected == text.id }
        press("Keyframe")
        // `keys` maps each property to its list of keyframes; the first press adds at least one.
        waitFor { view.clip(text.id)!!.keys.isNotEmpty() }
        press("Keyframe")
        // The second press on the same clip leaves every list empty.
        waitFor { view.clip(text.id)!!.keys.values.all { it.isEmpty() } }
    }

    @Test
    fun undoesAndRedoes() {
        open()
        tap(2.0, mainClips().first().trackId)
        waitFor { model.ui.value.selected != null }
        press("Delete")
        // Deleting one of the two main clips leaves one.
        waitFor { mainClips().size == 1 }
        press("Undo")
        waitFor { mainClips().size == 2 }
        press("Redo")
        waitFor { mainClips().size == 1 }
    }

    @Test
    fun showsThePreviewFullScreen() {
        open()
        press("Full screen")
        // Full screen hides the rail, so no "Media" node is left in the tree.
        compose.onAllNodesWithText("Media").assertCountEquals(0)
        press("Leave full screen")
        compose.onNodeWithText("Media").assertExists()
    }

    @Test
    fun savesAndClosesBackToTheProjectsList() {
        open()
        tap(2.0, mainClips().first().trackId)
        waitFor { model.ui.value.selected != null }
        press("Delete")
        waitFor { mainClips().size == 1 }
        compose.onNodeWithText("Save and close").performClick()
        // The editor has closed once its "Save and close" button has left the tree.
        waitFor { compose.onAllNodesWithText("Save and close").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("trip").assertExists()
        // Closing writes the CARD file into the project's folder.
        assertTrue(File(path, EditorViewModel.CARD).isFile)
        // Reopening through the engine shows the deletion was saved: one video clip left of two.
        assertEquals(1, runBlocking { app.api.open(path) }.clips.count { it.kind == ClipKind.Video })
    }
}

/** An external open: the launching intent names the project and the tool to start with. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EditorIntentTest {
    /**
     * An empty rule, because ActivityScenario launches the activity with its own intent.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun opensTheProjectAndToolTheIntentNames() {
        val app = RuntimeEnvironment.getApplication() as ConcatApplication
        // The "open" extra carries the project path that `trip` returns, and "tool" names the tool
        // to start with.
        val intent = Intent(app, MainActivity::class.java).putExtra("open", trip(app)).putExtra("tool", "aspect")
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitUntil(5_000) { compose.onAllNodesWithText("trip").fetchSemanticsNodes().isNotEmpty() }
            // With the aspect tool open, the text "Aspect ratio" is on two nodes.
            compose.onAllNodesWithText("Aspect ratio").assertCountEquals(2)
            // The editor's "Save and close" shows that the project opened straight away, without
            // the projects list.
            assertNotEquals(0, compose.onAllNodesWithText("Save and close").fetchSemanticsNodes().size)
        }
    }
}
