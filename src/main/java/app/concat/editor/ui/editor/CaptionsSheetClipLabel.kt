/*
 * Labels a clip with its name (or its kind when the name is blank), cut to 18 characters, and its
 * start timecode.
 */
package app.concat.editor.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.concat.editor.R
import app.concat.editor.api.Clip
import app.concat.editor.api.ProjectView
import app.concat.editor.ui.timecode

internal class CaptionsSheetClipLabel(
    private val sound: List<Clip>,
    private val view: ProjectView?,
) {
    @Composable
    fun invoke(id: String): String {
        // Throws NoSuchElementException when no clip has this id.
        val clip = sound.first { it.id == id }
        return stringResource(
            R.string.phoneCaptions_clipAt,
            clip.name.ifBlank { clip.kind.name }.take(18),
            timecode(clip.start, view?.fps ?: 30.0),
        )
    }
}
