/*
 * Turns the cover text into a bitmap held in the UI state. A null input clears the bitmap.
 * Otherwise the API renders the cover into a cache file, which is decoded on the IO dispatcher.
 */
package app.concat.editor.ui.editor

import android.app.Application
import android.graphics.BitmapFactory
import android.util.Log

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Renders the project cover into the cache directory and loads it into the UI state. */
internal class CoverLoader(private val model: EditorViewModel) {
    suspend fun load(coverJson: String?) {
        if (coverJson == null) {
            model._ui.update { it.copy(cover = null) }
            return
        }
        try {
            // The name comes from the path's hash, so one file serves each path and later loads
            // overwrite it.
            val dst = File(model.getApplication<Application>().cacheDir, "cover-${model.path.hashCode()}.png")
            model.api.projectCover(model.path, dst.absolutePath, EditorViewModel.COVER_SIDE, EditorViewModel.COVER_SIDE)
            // decodeFile returns null for an unreadable file, so the stored bitmap can end up
            // null.
            val bitmap = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(dst.absolutePath) }
            model._ui.update { it.copy(cover = bitmap) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("concat-editor", "project.cover failed", e)
        }
    }
}
