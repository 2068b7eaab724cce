/*
 * Declares a singleton holding a log tag, a one-shot flag and a run entry point.
 */
package app.concat.editor

import android.util.Log
import java.io.File
import kotlinx.coroutines.launch

/**
 * Device smoke test: imports a clip, puts it in a sequence, exports it and logs the outcome.
 */
object Smoke {
    private const val TAG = "concat"
    private var ran = false

    /**
     * Runs once a process, and only when the developer has put a test clip, smoke.mp4, in the
     * app's external files folder; without it nothing happens.
     */
    fun run(app: ConcatApplication) {
        if (ran) return
        ran = true
        val clip = File(app.getExternalFilesDir(null) ?: return, "smoke.mp4")
        if (!clip.isFile) {
            Log.d(TAG, "smoke: no test clip at ${clip.absolutePath}")
            return
        }
        app.scope.launch { runSmokeExport(clip, app) }
    }
}
