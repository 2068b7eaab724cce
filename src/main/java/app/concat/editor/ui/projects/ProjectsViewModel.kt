/*
 * Holds the project library screen's state in one StateFlow and runs every library action in
 * viewModelScope. reload lists projects through the engine API and turns each existing folder into
 * a card, using a thumbnail and a duration read from files inside the folder. Rename, duplicate
 * and delete call reload when they finish, so the list shows the change. Every action that fails
 * puts the error text in `message` for the screen to show until dismissMessage clears it.
 */
package app.concat.editor.ui.projects

import android.app.Application
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.concat.editor.ConcatApplication
import app.concat.editor.R
import app.concat.editor.api.ProjectInfo
import app.concat.editor.concat
import app.concat.editor.ui.editor.EditorViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * App-level view model: the project library. Reads the project folders from
 * the engine and manages create / rename / duplicate / template / delete.
 */
class ProjectsViewModel(application: Application) : AndroidViewModel(application) {
    private val concat: ConcatApplication = application.concat

    /**
     * Only this class writes the state; callers read it through the read-only `ui` below.
     */
    private val _ui = MutableStateFlow(ProjectsUi())
    val ui: StateFlow<ProjectsUi> = _ui

    /** Re-list the projects and build a card for every project folder. */
    fun reload() {
        viewModelScope.launch {
            try {
                val projects = concat.api.listProjects()
                // Card building reads files and may render frames, so it runs on the IO
                // dispatcher; the engine listing above runs on the caller's dispatcher.
                val cards = withContext(Dispatchers.IO) {
                    projects.filter { File(it.path).isDirectory }.map { card(it) }
                }
                // Entries whose path is not a directory are dropped, so the card list can be
                // shorter than the listing.
                _ui.update { it.copy(projects = cards, loading = false, fake = concat.api.engine.isFake) }
            } catch (error: Exception) {
                // On failure the old project list stays in place and only the loading flag and
                // message change.
                _ui.update { it.copy(loading = false, message = error.message) }
            }
        }
    }

    /**
     * Builds a project's card: its thumbnail (grabbed through the engine when
     * the engine is fake and none is cached) and its exported duration.
     */
    internal suspend fun card(project: ProjectInfo): ProjectCard {
        val projectFile = File(project.path)
        val thumb = File(projectFile, EditorViewModel.THUMBNAIL)
        if (!thumb.exists() && concat.api.engine.isFake) {
            try {
                val cardWidth = 270
                // Preserve the project's aspect.
                val cardHeight = (project.height * cardWidth.toDouble() / project.width.coerceAtLeast(1)).toInt()
                concat.api.previewFrameTo(project.path, 0.5, thumb.absolutePath, cardWidth, cardHeight)
            } catch (_: Exception) {
                /* best-effort */
            }
        }
        // A missing or undecodable thumbnail gives a null bitmap, not an error.
        val thumbnail: ImageBitmap? = if (thumb.exists()) {
            try {
                BitmapFactory.decodeFile(thumb.absolutePath)?.asImageBitmap()
            } catch (_: Exception) {
                null
            }
        } else {
            null
        }
        // Duration from the `.concat-card.json` manifest, if present and valid.
        val duration: Double? = try {
            File(projectFile, EditorViewModel.CARD).takeIf { it.exists() }?.let { cardFile ->
                JSONObject(cardFile.readText()).optDouble("duration").takeIf { !it.isNaN() && it > 0.0 }
            }
        } catch (_: Exception) {
            null
        }
        return ProjectCard(
            info = project,
            thumbnail = thumbnail,
            duration = duration,
        )
    }

    fun create(name: String, aspect: Aspect, onOpen: (String) -> Unit) {
        viewModelScope.launch {
            try {
                // New projects are always created in projectsDir at 30 frames per second, using
                // the chosen aspect's size.
                val projectPath = concat.api.createProject(
                    concat.projectsDir.absolutePath, name.trim(),
                    aspect.width, aspect.height, 30,
                )
                // The callback gets the new project's path; no reload happens here.
                onOpen(projectPath)
            } catch (error: Exception) {
                _ui.update { it.copy(message = error.message) }
            }
        }
    }

    fun rename(project: ProjectInfo, name: String) {
        viewModelScope.launch {
            try {
                // Open, rename, then close without saving.
                concat.api.open(project.path)
                // The project is closed whether or not the rename succeeds, and reload runs either
                // way.
                try {
                    concat.api.rename(project.path, name.trim())
                } finally {
                    concat.api.close(project.path, save = false)
                }
            } catch (error: Exception) {
                _ui.update { it.copy(message = error.message) }
            }
            reload()
        }
    }

    fun duplicate(project: ProjectInfo) {
        viewModelScope.launch {
            try {
                val source = File(project.path)
                // The name is checked only against the list from the last reload.
                val unique = uniqueName(getApplication<Application>().getString(R.string.phoneProjects_copyName, project.name))
                // Characters outside letters, digits, space, underscore, dot and dash become
                // underscores, so "Beach: Day 2" gives the folder "Beach_ Day 2".
                val destination = File(source.parentFile, unique.replace(Regex("[^A-Za-z0-9 _.-]"), "_"))
                // With no overwrite flag, copyRecursively throws if the destination already
                // exists, and that error is shown as the message.
                withContext(Dispatchers.IO) { source.copyRecursively(destination) }
                // Give the copy its new name through the engine.
                concat.api.open(destination.absolutePath)
                try {
                    concat.api.rename(destination.absolutePath, unique)
                } finally {
                    concat.api.close(destination.absolutePath, save = false)
                }
            } catch (error: Exception) {
                _ui.update { it.copy(message = error.message ?: getApplication<Application>().getString(R.string.phoneProjects_copyFailed)) }
            }
            reload()
        }
    }

    /**
     * Save `project` as a reusable template. The project is opened, saved as
     * a template and closed again. A zero-slot result reports that instead
     * of the usual "saved" message.
     */
    fun saveTemplate(project: ProjectInfo) {
        viewModelScope.launch {
            try {
                val context = getApplication<Application>()
                concat.api.open(project.path)
                val card = try {
                    concat.api.saveTemplate(project.path, project.name)
                } finally {
                    concat.api.close(project.path, save = false)
                }
                val message = if (card.slots.isEmpty()) {
                    context.getString(R.string.phoneTemplates_savedNoSlots, card.name)
                } else {
                    context.getString(R.string.studio_savedTemplate, card.name)
                }
                _ui.update { it.copy(message = message) }
            } catch (error: Exception) {
                _ui.update { it.copy(message = error.message) }
            }
        }
    }

    internal fun uniqueName(base: String): String {
        // For taken names {"A", "A 2"} and base "A", the loop skips 2 and returns "A 3".
        val taken = _ui.value.projects.map { it.info.name }.toSet()
        if (base !in taken) return base
        var number = 2
        while ("$base $number" in taken) number++
        return "$base $number"
    }

    fun delete(project: ProjectInfo) {
        viewModelScope.launch {
            // The project is closed first so the engine no longer holds it. If closing throws, the
            // error is ignored and deletion goes ahead.
            try { concat.api.close(project.path, save = false) } catch (_: Exception) { /* not open */ }
            try {
                withContext(Dispatchers.IO) { File(project.path).deleteRecursively() }
            } catch (error: Exception) {
                _ui.update { it.copy(message = error.message) }
            }
            reload()
        }
    }

    /**
     * Sets the message back to null once the screen has shown it.
     */
    fun dismissMessage() = _ui.update { it.copy(message = null) }
}
