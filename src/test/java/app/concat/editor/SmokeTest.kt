/*
 * Checks that Smoke.run starts work on the application's coroutine scope only when smoke.mp4
 * exists in the app's external files folder, and only on its first call in a process. Before each
 * test, Smoke's private static `ran` flag is reset by reflection. The work it starts is found by
 * listing the children of the scope's Job before and after the call and taking the difference.
 */
package app.concat.editor

import app.concat.editor.export.ExportState
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Smoke.run on the app as MainActivity calls it: a run only with the developer's clip, and once. */
@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    private val app = RuntimeEnvironment.getApplication() as ConcatApplication
    private val clip = File(app.getExternalFilesDir(null), "smoke.mp4")

    /**
     * The `!!` requires the scope's context to carry a Job; without one every test here throws.
     */
    private fun launched() = app.scope.coroutineContext[Job]!!.children.toList()

    @Before
    fun freshProcess() {
        // One process runs many tests here; `ran` stands for a new one.
        Smoke::class.java.getDeclaredField("ran").apply { isAccessible = true }.set(null, false)
    }

    @Test
    fun withoutAClipNothingRuns() {
        clip.delete()
        Smoke.run(app)
        assertTrue(launched().isEmpty())
        assertFalse(File(app.projectsDir, "smoke").exists())
    }

    @Test
    fun withAClipItExportsOnce() = runBlocking {
        clip.writeBytes(ByteArray(4096) { it.toByte() })
        // app.exports is reached before the snapshot, so any coroutine that first touching it
        // starts on the scope is already counted in `before`.
        val before = app.exports.let { launched() }
        Smoke.run(app)
        // single() fails when Smoke.run launched nothing or more than one coroutine.
        val smoke = (launched() - before.toSet()).single()
        withTimeout(120_000) { smoke.join() }
        val done = app.exports.state.value as ExportState.Done
        assertTrue(done.file.length() > 0)
        assertNotNull(done.published)
        // `ran` is now set, and the finished job has left the scope, so the count falls back to
        // its size before the first run.
        Smoke.run(app)
        assertEquals(before.size, launched().size)
    }
}
