/*
 * Runs one end-to-end export of a clip. It recreates a project named smoke under the app's
 * projects directory, imports the clip and places it at time zero, then saves. It then starts an
 * export and suspends until the export state reaches Done or Failed. Any exception along the way
 * is logged rather than rethrown.
 */
package app.concat.editor

import android.util.Log
import app.concat.editor.api.Commands
import app.concat.editor.export.ExportChoice
import app.concat.editor.export.ExportQuality
import app.concat.editor.export.ExportState
import java.io.File
import kotlinx.coroutines.flow.first

internal suspend fun runSmokeExport(
    clip: File,
    app: ConcatApplication,
) {
    try {
        Log.i("concat", "smoke: exporting ${clip.absolutePath}")

        // Start from a fresh smoke project.
        File(app.projectsDir, "smoke").deleteRecursively()
        val id =
            app.api.createProject(
                app.projectsDir.absolutePath,
                "smoke",
                1080,
                1920,
                30,
            )
        val view = app.api.import(id, clip.absolutePath)
        // Prefers the asset whose path equals the clip's path; if none matches, it takes the first
        // media entry, and an empty media list makes first() throw into the catch below.
        val asset = view.media.firstOrNull { it.path == clip.absolutePath } ?: view.media.first()
        app.api.apply(id, Commands.addClipsInSequence(listOf(asset.id), 0.0))
        app.api.save(id)

        // getOrThrow turns a failed start into an exception, so the wait below is reached only
        // after the export has begun.
        app.exports.start(id, "smoke", 1080, 1920, ExportChoice(720, null, ExportQuality.Smaller)).getOrThrow()
        // Suspends on the state flow until a terminal state appears, so this call does not return
        // while the export stays in any other state.
        val outcome = app.exports.state.first { it is ExportState.Done || it is ExportState.Failed }
        when (outcome) {
            is ExportState.Done -> Log.i("concat", "smoke: export finished: ${outcome.file} (${outcome.file.length()} bytes)")
            is ExportState.Failed -> Log.e("concat", "smoke: the export run failed: ${outcome.message}")
            else -> Unit
        }
    } catch (e: Exception) {
        Log.e("concat", "smoke: the export run failed: ${e.message}", e)
    }
}
