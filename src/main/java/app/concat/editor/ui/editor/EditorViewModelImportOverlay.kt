/*
 * Copies each picked file in on the IO dispatcher, imports it into the project and adds it as a
 * clip on a new track at the playhead, selecting each created clip in the UI state.
 */
package app.concat.editor.ui.editor

import android.net.Uri
import app.concat.editor.api.Commands
import app.concat.editor.api.ProjectView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun EditorViewModel.importOverlayClips(uris: List<Uri>): ProjectView? {
  var view: ProjectView? = null
  for (uri in uris) {
    val file = withContext(Dispatchers.IO) { copyIn(uri) }
    val imported = api.import(path, file.absolutePath)
    // Without a created id, find the imported media by its path or file name; skip the file if none matches.
    val mediaId =
      imported.createdId
        ?: imported.media.firstOrNull { it.path == file.absolutePath || File(it.path).name == file.name }?.id
        ?: continue
    val added = apply(Commands.addTrack(false))
    // Without a created id, the track list's last entry is used.
    val trackId = added.createdId ?: added.tracks.last().id
    val clipAdded = apply(Commands.addClip(mediaId, trackId, _ui.value.position, false))
    view = clipAdded
    clipAdded.createdId?.let { id -> _ui.update { it.copy(selected = id) } }
  }
  // Null when the list is empty or no file matched any media.
  return view
}
