/*
 * Backs the templates screen. load fetches the template list into the ui state flow. use checks
 * that one file was picked per slot, copies each file into the media directory off the main
 * thread, and asks the api to build a project that binds each slot's mediaId to a copy's path. It
 * then closes that project, saving it, and passes its id to onOpen. The ui flow carries loading,
 * the template path being worked on and any error message.
 */
package app.concat.editor.ui.projects

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.concat.editor.R
import app.concat.editor.api.TemplateCard
import app.concat.editor.concat
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Templates screen: lists the templates the daemon offers and creates a project from one.
 *
 * The picked assets are copied into the media directory and the daemon is handed their *paths*.
 */
class TemplatesViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application.concat

    private val _ui = MutableStateFlow(TemplatesUi())
    val ui: StateFlow<TemplatesUi> = _ui

    fun load() {
        viewModelScope.launch {
            // runCatching turns a failed fetch into an empty list plus its message, so loading
            // ends false whether or not the call succeeds.
            val result = runCatching { app.api.templates() }
            _ui.update {
                it.copy(
                    loading = false,
                    templates = result.getOrDefault(emptyList()),
                    message = result.exceptionOrNull()?.message,
                )
            }
        }
    }

    fun dismissMessage() = _ui.update { it.copy(message = null) }

    /**
     * Copies the picked files in, materialises the template, and only then opens the new project.
     *
     * Each of the [picked] files fills one slot of the template, in order.
     */
    fun use(template: TemplateCard, picked: List<Uri>, onOpen: (String) -> Unit) {
        // A cancelled pick for a template with slots does nothing at all, not even a message; a
        // template without slots goes on with the empty list.
        if (picked.isEmpty() && template.slots.isNotEmpty()) return
        val application = getApplication<Application>()
        // A three-slot template given two files shows the needsFiles message with 3 and 2, and no
        // copying starts.
        if (picked.size != template.slots.size) {
            _ui.update {
                it.copy(message = application.getString(
                    R.string.phoneTemplates_needsFiles, template.slots.size, picked.size))
            }
            return
        }
        // making holds the template path until the coroutine finishes, whether it succeeds or
        // fails.
        _ui.update { it.copy(making = template.path) }
        viewModelScope.launch {
            try {
                val files = withContext(Dispatchers.IO) {
                    picked.map { copyIn(it) }
                }
                // zip pairs slots and copies by position, so the first picked file binds the first
                // slot.
                val id = app.api.useTemplate(
                    template = template.path,
                    location = app.projectsDir.absolutePath,
                    name = template.name,
                    fills = template.slots.zip(files).map { (slot, file) ->
                        slot.mediaId to file.absolutePath
                    },
                )
                // Release the daemon's hold on the new project before the editor opens it.
                app.api.close(id, save = true)
                _ui.update { it.copy(making = null) }
                onOpen(id)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine still cancels instead of showing up as
                // an error message.
                throw error
            } catch (error: Exception) {
                _ui.update { it.copy(making = null, message = error.message) }
            }
        }
    }

    /**
     * Streams one picked document into the media directory and returns the copy.
     */
    private fun copyIn(uri: Uri): File {
        val resolver = getApplication<Application>().contentResolver
        // A time-stamped name is used when the provider returns no row or no display name.
        val displayName = resolver
            .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?: "picked-${System.currentTimeMillis()}"

        // The millisecond prefix separates copies of same-named files made at different times, and
        // replacing '/' keeps the name a single entry directly under mediaDir.
        val destination = File(app.mediaDir, "${System.currentTimeMillis()}-${displayName.replace('/', '_')}")
        val input = resolver.openInputStream(uri)
            ?: throw IOException("The provider would not open $uri")
        // Both streams are closed by use, and the copy runs with a 1 MiB buffer.
        input.use { source -> destination.outputStream().use { sink -> source.copyTo(sink, 1 shl 20) } }
        return destination
    }
}
