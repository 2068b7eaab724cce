/*
 * Imports each URI into the project, collects the new media ids, and then adds all of them as one
 * sequence command.
 */
package app.concat.editor.ui.editor

import android.net.Uri
import app.concat.editor.api.Commands
import app.concat.editor.api.ProjectView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun EditorViewModel.importClips(uris: List<Uri>, audio: Boolean): ProjectView? {
    val imported = mutableListOf<String>()
    // Stays null for an empty list, so that case returns null.
    var proj: ProjectView? = null
    for (uri in uris) {
        val copy = withContext(Dispatchers.IO) { copyImportFile(this@importClips, uri) }
        proj = api.import(path, copy.absolutePath)
        // Without a created id, find the imported media by its full path or file name.
        val id = proj.createdId ?: proj.media.firstOrNull {
            it.path == copy.absolutePath || File(it.path).name == copy.name
        }?.id
        // Media with no matching id is skipped and not added.
        id?.let { imported.add(it) }
    }
    // If nothing resolved to an id, the last import's view is returned and no clips are added.
    if (imported.isEmpty()) return proj
    // Audio goes at the playhead, pictures after the current picture end.
    val at = if (audio) _ui.value.position else (proj?.pictureEnd ?: 0.0)
    return apply(Commands.addClipsInSequence(imported, at))
}
