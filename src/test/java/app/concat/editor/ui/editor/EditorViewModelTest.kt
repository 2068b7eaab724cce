/*
 * The editor view model's jobs on the in-memory engine: an edit with its undo and redo, a refused
 * edit, a move onto a new lane, the reverse job, and close writing the project card.
 */
package app.concat.editor.ui.editor

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.concat.editor.ConcatApplication
import app.concat.editor.R
import app.concat.editor.api.Commands
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The Robolectric runner supplies a ConcatApplication whose in-memory engine runs on its own
 * threads, while the view model's updates land on the main looper; settle() bridges the two.
 */
@RunWith(RobolectricTestRunner::class)
class EditorViewModelTest {
    /**
     * The cast requires the Robolectric application to be ConcatApplication, which provides api,
     * projectsDir and mediaDir.
     */
    private val app = RuntimeEnvironment.getApplication() as ConcatApplication
    private val store = ViewModelStore()
    private lateinit var path: String
    private lateinit var model: EditorViewModel

    /** A saved project with two clips on its main lane, opened afresh (nothing to undo yet). */
    @Before
    fun open() {
        // The project is built through the api and closed with save before any view model sees it,
        // so the model opens a saved project whose undo history is empty.
        path = runBlocking {
            val at = app.api.createProject(app.projectsDir.absolutePath, "trip", 1080, 1920, 30)
            // The media file holds 16 zero bytes, and createdId!! fails setup at once if the
            // import yields no id.
            val file = File(app.mediaDir, "beach.mp4").apply { writeBytes(ByteArray(16)) }
            val media = app.api.import(at, file.absolutePath).createdId!!
            // Adding the same media twice in sequence from 0.0 gives the two main-lane clips that
            // every test starts from.
            app.api.apply(at, Commands.addClipsInSequence(listOf(media, media), 0.0))
            app.api.close(at, true)
            at
        }
        // The factory is needed because EditorViewModel takes the application and path as
        // constructor arguments.
        val factory = viewModelFactory { initializer { EditorViewModel(app, path) } }
        model = ViewModelProvider(store, factory)[EditorViewModel::class.java]
        // Setup waits for the first loaded view, so each test may use ui.view!! straight away.
        settle { model.ui.value.view != null }
    }

    @After
    fun clear() = store.clear()

    /** Runs the main looper until [done] holds, while the engine works on its own threads. */
    private fun settle(done: () -> Boolean) {
        // 20_000_000_000 ns is a 20 second deadline.
        val end = System.nanoTime() + 20_000_000_000
        while (!done()) {
            // The timeout message carries the current ui state, which shows where the model
            // stopped.
            check(System.nanoTime() < end) { "timed out: ${model.ui.value}" }
            // Idling runs the posted main-looper work, and the short sleep gives the engine's
            // threads time to answer before the next check.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Each read returns the current state, so values taken after settle() are fresh.
     */
    private val ui get() = model.ui.value

    @Test
    fun editThenUndoAndRedo() {
        // Scrubbing 1.0 s into the selected first clip makes split cut it there, so two clips
        // become three.
        val first = ui.view!!.clips.first()
        model.select(first.id)
        model.scrubTo(first.start + 1.0)
        model.split()
        settle { !ui.busy }
        assertEquals(3, ui.view!!.clips.size)
        model.undo()
        settle { !ui.busy }
        assertEquals(2, ui.view!!.clips.size)
        // Undoing the split empties the history again, because setup opened with nothing to undo.
        assertFalse(ui.view!!.canUndo)
        assertTrue(ui.view!!.canRedo)
        model.redo()
        settle { !ui.busy }
        assertEquals(3, ui.view!!.clips.size)
    }

    @Test
    fun refusedEditHoldsBusyThenShowsTheEngineMessage() {
        // The reference is kept so assertSame can show that a refused edit leaves the view object
        // untouched.
        val before = ui.view
        val refused = Commands.trimClip("nope", "end", 1.0, false)
        // The expected text is the exception message the api throws for the same command; the !!
        // fails the test if the engine accepts it.
        val refusal = runCatching { runBlocking { app.api.apply(path, refused) } }.exceptionOrNull()!!.message
        // The gate keeps the edit's block suspended, so busy can be seen as true before the engine
        // answers.
        val gate = CompletableDeferred<Unit>()
        model.edit("trim") { gate.await(); model.apply(refused) }
        assertTrue(ui.busy)
        gate.complete(Unit)
        settle { !ui.busy }
        assertEquals(refusal, ui.message)
        assertSame(before, ui.view)
    }

    @Test
    fun moveOntoANewTopLaneAndBack() {
        // The destructuring needs at least two clips, and setup made exactly two.
        val (first, second) = ui.view!!.clips
        val lanes = ui.view!!.tracks.size
        // The requested start of -0.4 is expected to land at 0.0, and the new lane is expected to
        // be the last track.
        model.move(second.id, -0.4, LaneTarget.NewTop)
        settle { !ui.busy }
        val moved = ui.view!!
        assertEquals(lanes + 1, moved.tracks.size)
        assertEquals(moved.tracks.last().id, moved.clip(second.id)!!.trackId)
        assertEquals(0.0, moved.clip(second.id)!!.start, 1e-9)
        // Starting 1.0 s after the first clip's end places the clip back on that lane with a gap,
        // not an overlap.
        model.move(second.id, first.end + 1.0, LaneTarget.Existing(first.trackId))
        settle { !ui.busy }
        assertEquals(first.trackId, ui.view!!.clip(second.id)!!.trackId)
    }

    @Test
    fun reverseRunsOnceAndSwapsTheRenderIn() {
        val clip = ui.view!!.clips.first()
        model.select(clip.id)
        model.reverse()
        // The first call starts the job at once: reversing holds the clip id with progress 0f.
        assertEquals(clip.id to 0f, ui.reversing)
        // A second call while the job runs starts nothing and only sets the "already running"
        // message.
        model.reverse()
        assertEquals(app.getString(R.string.phoneEditor_reverseRunning), ui.message)
        settle { ui.reversing == null && !ui.busy }
        // Swapping the render in is recorded as an undoable edit.
        assertTrue(ui.view!!.canUndo)
    }

    @Test
    fun reverseFailureSaysWhyButACancelSaysNothing() {
        // The same object is reused, and the second put("error") replaces the first error.
        val failed = JSONObject().put("event", "reverse.failed")
        // A running job for "c1" at half progress is set directly, and the engine's event is then
        // fed to onReverse by hand.
        model._ui.update { it.copy(reversing = "c1" to 0.5f) }
        model.onReverse(failed.put("error", JSONObject().put("code", "cancelled").put("message", "cancelled")))
        assertNull(ui.reversing)
        assertNull(ui.message)
        model._ui.update { it.copy(reversing = "c1" to 0.5f) }
        model.onReverse(failed.put("error", JSONObject().put("code", "failed").put("message", "no decoder")))
        assertNull(ui.reversing)
        assertEquals("no decoder", ui.message)
    }

    @Test
    fun closeWritesTheCardThenRunsDoneOnce() {
        var done = 0
        model.close { done++ }
        settle { done == 1 }
        // The card is a JSON file named EditorViewModel.CARD inside the project folder, holding
        // the clip count and duration.
        val card = JSONObject(File(path, EditorViewModel.CARD).readText())
        assertEquals(2, card.getInt("clips"))
        assertEquals(ui.view!!.duration, card.getDouble("duration"), 1e-9)
        // The second close is asserted without settling, so its done callback is expected to run
        // before close returns.
        model.close { done++ }
        assertEquals(2, done)
    }
}
