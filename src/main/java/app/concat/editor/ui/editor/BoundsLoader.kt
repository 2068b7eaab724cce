/*
 * Fetches the clip bounds for the model's path into the shared UI state, and does nothing while no
 * project view is loaded.
 */
package app.concat.editor.ui.editor

import android.util.Log

import app.concat.editor.api.ProjectView

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

/** Refreshes the clip bounds held in the UI state. */
internal class BoundsLoader(private val model: EditorViewModel) {
    suspend fun update(view: ProjectView?) {
        if (view == null) return
        try {
            val map = model.api.bounds(model.path)
            model._ui.update { it.copy(bounds = map) }
        } catch (e: CancellationException) {
            // Rethrowing lets cancellation still stop the coroutine; any other failure is only
            // logged, so the old bounds stay.
            throw e
        } catch (e: Exception) {
            Log.w("concat-editor", "clips.bounds failed", e)
        }
    }
}
