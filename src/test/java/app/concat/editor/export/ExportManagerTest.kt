/*
 * Runs ExportManager against ConcatApi on FakeEngineBridge, inside a scope of its own. Each
 * project is 1080 by 1920 at 30 fps and holds a single text clip. `outcome` waits up to a minute
 * for the state to leave Running. The tests check sharing, the fallback when Movies can't take a
 * file, the one-run-at-a-time rule with cancel, and the output sizing.
 */
package app.concat.editor.export

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.concat.editor.R
import app.concat.editor.api.Commands
import app.concat.editor.api.ConcatApi
import app.concat.editor.engine.FakeEngineBridge
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The export job on the in-memory engine, through ExportManager as the editor drives it. */
@RunWith(RobolectricTestRunner::class)
class ExportManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val api = ConcatApi(FakeEngineBridge(context))
    private val exports = ExportManager(context, api, scope)

    @After
    fun stop() = scope.cancel()

    /** A portrait project holding one text clip of [seconds]. */
    private suspend fun project(seconds: Double): String {
        val path = api.createProject(File(context.filesDir, "projects").absolutePath, "export", 1080, 1920, 30)
        api.apply(path, Commands.addTextClip(0.0, Commands.textStyle("hello", 0.07, "#ffffff"), seconds))
        return path
    }

    private suspend fun outcome() = withTimeout(60_000) { exports.state.first { it !is ExportState.Running } }

    @Test
    fun exportEndsInAFileThatCanBeShared() = runBlocking {
        val choice = ExportChoice(480, 24, ExportQuality.Smaller)
        exports.start(project(1.0), "clip", 1080, 1920, choice).getOrThrow()
        val done = outcome() as ExportState.Done
        assertTrue(done.file.length() > 0)
        // lastChoice keeps the choice passed to the last start.
        assertEquals(choice, exports.lastChoice)
        // Not published: the app's own file goes out through the FileProvider.
        val send = exports.shareIntent(done.copy(published = null)).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share intent wraps the real send intent, so the stream's URI is read from
        // EXTRA_INTENT. Its authority is the package name followed by ".files".
        assertEquals("${context.packageName}.files", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        exports.dismiss()
        assertEquals(ExportState.Idle, exports.state.value)
    }

    @Test
    fun aFileMoviesCannotTakeStaysInTheAppWithANote() {
        // gone.mp4 is never written, so publishing fails: no URI comes back, only a note.
        val (uri, note) = exports.publishOrFallback(File(context.cacheDir, "gone.mp4"), "gone")
        assertEquals(null, uri)
        assertTrue(note!!.startsWith("Couldn't save to Movies"))
    }

    @Test
    fun aSecondStartIsRefusedAndCancelEndsTheRun() = runBlocking {
        // Sixty seconds of content keeps the first run going long enough to be refused and
        // cancelled.
        val path = project(60.0)
        val first = async { exports.start(path, "long", 1080, 1920, ExportChoice(1080, null, ExportQuality.Recommended)) }
        // The first start now waits for export.run's answer.
        yield()
        val second = exports.start(path, "again", 1080, 1920, ExportChoice(720, null, ExportQuality.Smaller))
        // The refusal comes as a failed Result whose message is the phoneExport_alreadyRunning
        // string.
        assertEquals(context.getString(R.string.phoneExport_alreadyRunning), second.exceptionOrNull()?.message)
        first.await().getOrThrow()
        exports.cancel()
        // A cancelled run ends in Failed with its cancelled flag set.
        assertTrue((outcome() as ExportState.Failed).cancelled)
    }

    @Test
    fun outputKeepsTheAspectOnEvenSides() {
        // The shorter side takes the target and the longer side scales with it: 1920·720/1080 is
        // 1280. For 480, 1920·480/1080 is 853.3, which comes out as the even 854.
        assertEquals(720 to 1280, ExportManager.sized(1080, 1920, 720))
        assertEquals(854 to 480, ExportManager.sized(1920, 1080, 480))
        assertEquals(4_041_600L, ExportChoice(720, 30, ExportQuality.Recommended).estimate(1280, 720, 25.0, 10.0))
    }
}
