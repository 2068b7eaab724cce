/*
 * Holds one editor session: a state flow of UI snapshots, the engine api, the project path and the
 * running preview player. Imported captions are copied from a content URI into the app's media
 * folder, handed to the engine by absolute path, then deleted. Export and close both save first.
 * Close then writes a metadata card and thumbnail, shuts the preview down on the IO dispatcher,
 * and calls back. The closed flag stops later background saves, and whichever of close or
 * onCleared takes the preview reference first nulls it for the other.
 */
package app.concat.editor.ui.editor

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.concat.editor.ConcatApplication
import app.concat.editor.R
import app.concat.editor.api.ConcatApi
import app.concat.editor.engine.PreviewBridge
import app.concat.editor.export.ExportChoice
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/** The editor session for one open project; edits go through [change]. */
class EditorViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as ConcatApplication
    private val _ui = MutableStateFlow(EditorUi())
    lateinit var path: String
        private set

    private lateinit var api: ConcatApi

    /** The running preview player; taken and shut down by [close] or [onCleared]. */
    @Volatile
    private var preview: PreviewBridge? = null

    /**
     * The temporary copy is deleted in finally, so it goes whether or not the engine import
     * throws; position and size are passed as fixed values.
     */
    fun importSubtitles(uri: Uri) = change(t(R.string.captions_captions)) {
        val file = withContext(Dispatchers.IO) { copyIn(uri) }
        try {
            api.captionsImport(path, file.absolutePath, "bottom", "medium")
        } finally {
            file.delete()
        }
    }

    /** Copy a content URI into the app's media folder, so the engine can read it as a plain file. */
    private fun copyIn(uri: Uri): File {
        val resolver = getApplication<Application>().contentResolver
        // Kept when the query returns null, finds no row or yields a null display name.
        var name = "picked-${System.currentTimeMillis()}"
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) name = cursor.getString(0) ?: name
            }
        // The millisecond prefix keeps repeated picks of the same name apart, and slashes are
        // replaced so the name cannot add folders under mediaDir.
        val file = File(app.mediaDir, "${System.currentTimeMillis()}-${name.replace('/', '_')}")
        val input = resolver.openInputStream(uri)
            ?: throw IOException("The provider would not open $uri")
        // Copies with a 1 MiB buffer (1 shl 20); both streams are closed even if the copy throws.
        input.use { source -> FileOutputStream(file).use { target -> source.copyTo(target, 1 shl 20) } }
        return file
    }

    fun export(choice: ExportChoice) {
        // Nothing is exported until a view snapshot exists.
        val view = _ui.value.view ?: return
        pause()
        viewModelScope.launch {
            try {
                // A failed save is only logged, so the export still starts from whatever the
                // engine last saved.
                api.save(path)
            } catch (error: Exception) {
                Log.w("concat-editor", "save before export failed", error)
            }
            // A blank project name becomes "Concat"; a failure result is shown as a message, with
            // a stock text when it has no message.
            view.name.ifBlank { "Concat" }.let { name ->
                exports.start(path, name, view.width, view.height, choice).onFailure {
                    say(it.message ?: t(R.string.phoneEditor_exportNotStarted))
                }
            }
        }
    }

    /** Save the project in the background. */
    fun save() {
        if (closed) return
        // Launched on app.scope rather than viewModelScope, so a save started just before the view
        // model is cleared is not cancelled with it.
        app.scope.launch {
            try {
                api.save(path)
            } catch (error: Exception) {
                Log.w("concat-editor", "save failed", error)
            }
        }
    }

    /** Set once [close] has begun; no more saves start after that. */
    private var closed = false

    /** Save, write the card, shut the preview down, then run [done]; later calls run [done] at once. */
    fun close(done: () -> Unit) {
        if (closed) {
            done()
            return
        }
        // Set before launching, so a second close in the meantime runs done at once instead of
        // saving again.
        closed = true
        // Taking and nulling the reference here leaves onCleared with null, so it does not close
        // the same player again.
        val running = preview
        preview = null
        viewModelScope.launch {
            try {
                api.save(path)
            } catch (error: Exception) {
                Log.w("concat-editor", "save failed", error)
            }
            writeCard()
            // The player is closed only after the save and card, and done runs only after it.
            withContext(Dispatchers.IO) { running?.close() }
            done()
        }
    }

    /** Write the project's metadata card and thumbnail into its folder. */
    private suspend fun writeCard() {
        val view = _ui.value.view ?: return
        val folder = File(path)
        try {
            File(folder, ".concat-card.json").writeText(
                JSONObject()
                    .put("duration", view.duration)
                    .put("clips", view.clips.size)
                    .put("savedAt", System.currentTimeMillis())
                    .toString(),
            )
        } catch (error: Exception) {
            Log.w("concat-editor", "no card for $path", error)
        }
        // With no clips, any old thumbnail is removed and no cover is rendered; the card is still
        // written.
        if (view.clips.isEmpty()) {
            File(folder, ".concat-thumb.png").delete()
            return
        }
        // Portrait or square gets width 270, landscape 480, and the height keeps the aspect ratio:
        // 1920x1080 gives 480x270, and 1080x1920 gives 270x480.
        val thumbWidth = if (view.height >= view.width) 270 else 480
        // coerceAtLeast(1) prevents division by a zero width.
        val thumbHeight = (thumbWidth.toDouble() * view.height / view.width.coerceAtLeast(1)).toInt()
        try {
            api.projectCover(path, File(folder, ".concat-thumb.png").absolutePath, thumbWidth, thumbHeight)
        } catch (error: Exception) {
            Log.w("concat-editor", "no thumbnail for $path: ${error.message}")
        }
    }

    override fun onCleared() {
        val running = preview
        preview = null
        // The close is launched on app.scope with IO, since viewModelScope is cancelled by the
        // time onCleared runs.
        running?.let { bridge -> app.scope.launch(Dispatchers.IO) { bridge.close() } }
    }

    private fun t(id: Int, vararg args: Any): String =
        getApplication<Application>().getString(id, *args)

    fun dismissMessage() = _ui.update { it.copy(message = null) }

    private fun say(message: String) = _ui.update { it.copy(message = message) }

    /**
     * Null when there is no view; otherwise whatever view.clip returns for the current selection.
     */
    private fun selectedClip() = _ui.value.view?.let { it.clip(_ui.value.selected) }

    companion object
}
