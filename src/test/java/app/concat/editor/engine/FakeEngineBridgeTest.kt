/*
 * Drives ConcatApi over FakeEngineBridge, the in-memory engine, under Robolectric with a plain
 * Application. The tests cover the project list, batched undo, ripple editing, and the events of
 * long-running jobs. Projects live under filesDir/projects, and each imported file is a
 * one-character file in the cache whose name carries the extension. A refused call surfaces as an
 * ApiException, which `refused` reports as true.
 */
package app.concat.editor.engine

import app.concat.editor.api.ApiException
import app.concat.editor.api.Commands
import app.concat.editor.api.ConcatApi
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FakeEngineBridgeTest {
    private val context = RuntimeEnvironment.getApplication()
    private val api = ConcatApi(FakeEngineBridge(context))
    private val dir = File(context.filesDir, "projects").path

    /**
     * The file must exist before import. Only its name differs between calls.
     */
    private fun file(name: String) = File(context.cacheDir, name).apply { writeText("x") }.path

    private suspend fun refused(block: suspend () -> Any) = runCatching { block() }.exceptionOrNull() is ApiException

    @Test
    fun projectsListNewestFirstAndARenameOutlivesAnUnsavedClose() = runBlocking {
        val first = api.createProject(dir, "Trip", 1080, 1920, 30)
        val second = api.createProject(dir, "Trip", 1920, 1080, 30)
        // Two projects with the same name still get distinct paths.
        assertTrue(first != second)
        assertEquals(listOf(second, first), api.listProjects().take(2).map { it.path })
        api.open(first)
        api.rename(first, "Beach")
        // Neither the rename nor the list order depends on saving. After the rename, first lists
        // ahead of second.
        api.close(first, save = false)
        // A fresh engine reads the same list back from disk.
        val listed = ConcatApi(FakeEngineBridge(context)).listProjects().take(2)
        assertEquals(listOf(first, second), listed.map { it.path })
        assertEquals(listOf("Beach", "Trip"), listed.map { it.name })
        // listed[1] is the second project, made landscape at 1920 by 1080.
        assertEquals(1920, listed[1].width)
    }

    @Test
    fun aBatchIsOneUndoStepAndFailsWhole() = runBlocking {
        val p = api.createProject(dir, "p", 1080, 1920, 30)
        val media = api.import(p, file("a.png")).createdId!!
        val one = api.apply(p, Commands.addClipsInSequence(listOf(media), 0.0))
        val text = Commands.addTextClip(1.0, Commands.textStyle("Hi", 0.07, "#ffffff"))
        val both = api.apply(p, Commands.batch(listOf(text, Commands.addTrack(true))))
        assertEquals(2, both.clips.size)
        // The batch holds the media clip's text partner and a new track: two clips in all.
        // createdId names the new track, which takes index 0.
        assertEquals(both.tracks[0].id, both.createdId)
        // The split names the unknown clip "none", so the whole batch fails. The removal before it
        // does not stick either: the clip count stays at 2.
        assertTrue(refused { api.apply(p, Commands.batch(listOf(Commands.removeClips(listOf(one.clips[0].id)), Commands.splitClips(listOf("none"), 1.0)))) })
        assertEquals(2, api.get(p).clips.size)
        val undone = api.undo(p)
        // One undo takes back the whole batch, restoring exactly the clips and tracks of `one`.
        assertEquals(one.clips.map { it.id } + one.tracks.map { it.id }, undone.clips.map { it.id } + undone.tracks.map { it.id })
        assertTrue(undone.canUndo && undone.canRedo)
        assertEquals(both.clips.map { it.id }, api.redo(p).clips.map { it.id })
    }

    @Test
    fun rippleTrimAndMoveKeepEachLaneFreeOfOverlaps() = runBlocking {
        val p = api.createProject(dir, "p", 1080, 1920, 30)
        val image = api.import(p, file("a.png")).createdId!!
        // Its length can't be read here, so it takes the default 5 s.
        val video = api.import(p, file("v.mp4")).createdId!!
        val (a, b, c) = api.apply(p, Commands.addClipsInSequence(listOf(image, image, video), 0.0)).clips
        var v = api.apply(p, Commands.removeClips(listOf(b.id)))
        // With b gone, c ripples back to the end of a. A 3.0 start means each image lasts 3 s.
        assertEquals(3.0, v.clip(c.id)!!.start, 1e-9)
        v = api.apply(p, Commands.trimClip(c.id, "end", 10.0, false))
        // Asking for an end at 10 s still leaves 5 s, the assumed length of the video.
        assertEquals(5.0, v.clip(c.id)!!.duration, 1e-9)
        v = api.apply(p, Commands.trimClip(c.id, "start", 1.0, false))
        assertEquals(1.0, v.clip(c.id)!!.sourceStart, 1e-9)
        v = api.apply(p, Commands.trimClip(c.id, "start", -3.0, false))
        assertEquals(3.0, v.clip(c.id)!!.start, 1e-9)
        v = api.apply(p, Commands.setClipSpeed(a.id, 2.0))
        // At 2x, a lasts 1.5 s instead of 3, and c ripples back to follow it.
        assertEquals(1.5, v.clip(c.id)!!.start, 1e-9)
        v = api.apply(p, Commands.duplicateClips(listOf(a.id)))
        // The copy of a goes right after it, at 1.5, pushing c to 3.0.
        assertEquals(listOf(0.0, 1.5, 3.0), v.clips.map { it.start })
        // Moving a to 2.0 on its own lane would overlap its copy at 1.5 to 3.0, so the move is
        // refused.
        assertTrue(refused { api.apply(p, Commands.moveClips(listOf(Triple(a.id, 2.0, a.trackId)))) })
        v = api.apply(p, Commands.moveClipsToNewTrack(listOf(a.id to 2.0), bottom = true))
        // A lane added at the bottom becomes tracks[0].
        assertEquals(v.tracks[0].id, v.clip(a.id)!!.trackId)
    }

    @Test
    fun jobsReportAfterTheReplyAndACancelEndsThem() = runBlocking {
        val p = api.createProject(dir, "p", 1080, 1920, 30)
        val media = api.import(p, file("a.png")).createdId!!
        val clip = api.apply(p, Commands.addClipsInSequence(listOf(media), 0.0)).createdId!!
        val output = File(context.cacheDir, "out.mp4")
        val job = api.exportRun(p, output.path, 32, 32, 23, "fast", 10)
        // Collected only once the reply is in: nothing is missed.
        val events = withTimeout(20_000) {
            api.rawEvents.filter { it.optString("job") == job }
                .transformWhile { emit(it.optString("event")); it.optString("event") == "export.progress" }.toList()
        }
        // transformWhile emits the first event that is not a progress event and then stops. The
        // list is therefore every progress event plus exactly one final event.
        assertEquals(List(30) { "export.progress" } + "export.done", events)
        assertTrue(output.length() > 0)

        // UNDISPATCHED runs the block up to its first suspension right away. The collector is
        // therefore listening before transcription starts, and cannot miss the ending event.
        val end = async(start = CoroutineStart.UNDISPATCHED) {
            api.rawEvents.first { it.optString("event") in setOf("captions.done", "captions.failed") }
        }
        api.captionsCancel(api.captionsTranscribe(p, clip, "listener", null))
        val ended = withTimeout(20_000) { end.await() }
        assertEquals("captions.failed", ended.optString("event"))
        // A cancelled job ends as captions.failed, with the error code "cancelled".
        assertEquals("cancelled", ended.getJSONObject("error").getString("code"))
    }
}
