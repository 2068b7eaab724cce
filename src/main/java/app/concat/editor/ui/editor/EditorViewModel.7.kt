/*
 * Holds the editor screen's state for one project and turns user actions into project edits. The
 * project path comes from saved state. Each action reads the current EditorUi snapshot from _ui
 * and returns early when there is nothing to act on. Otherwise it passes a label string and a
 * block to change. The block calls the api, or apply with a Commands value, and yields the
 * resulting project state.
 */
package app.concat.editor.ui.editor

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import app.concat.editor.R
import app.concat.editor.api.Commands
import app.concat.editor.api.ConcatApi
import app.concat.editor.api.ShapeCard
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONObject

class EditorViewModel(application: Application, savedStateHandle: SavedStateHandle) : AndroidViewModel(application) {
    val api = ConcatApi.from(application)
    /**
     * Throws IllegalStateException during construction when the navigation argument is absent, so
     * the editor cannot open without a project path.
     */
    val path: String =
        savedStateHandle.get<String>(ConcatDestination.ARG) ?: error("missing project path")

    /**
     * The single mutable state; ui exposes it read-only, and every action reads _ui.value as a
     * snapshot at call time.
     */
    private val _ui = MutableStateFlow(EditorUi())

    val ui: StateFlow<EditorUi> = _ui.asStateFlow()

    fun setBackground(background: JSONObject) {
        // With no loaded view there is no timeline id, so the call does nothing.
        val view = _ui.value.view ?: return
        change(t(R.string.clipInspector_background)) {
            apply(Commands.setTimelineBackground(view.timelineId, background))
        }
    }

    fun rename(name: String) {
        // A name that is empty after trimming returns at once, so "  " is ignored while " Trip "
        // becomes "Trip".
        val clean = name.trim().ifEmpty { return }
        change(t(R.string.phoneCommon_rename)) {
            api.rename(path, clean)
            // Re-reads the project after renaming, so the block yields fresh state.
            api.get(path)
        }
    }

    /** Selects the clip under the playhead, else the clip whose start lies nearest to it. */
    fun selectAtPlayhead(trackId: String?) {
        val view = _ui.value.view ?: return
        val position = _ui.value.position
        // Example: playhead 5 and clips [0,4) and [6,9) on the track. The end is exclusive and
        // neither clip contains 5, so the start nearest to 5 wins: 6, at distance 1. With no
        // matching clip, null is selected.
        val clip =
            view.clips.firstOrNull { (trackId == null || it.trackId == trackId) && position >= it.start && position < it.end }
                ?: view.clips.filter { trackId == null || it.trackId == trackId }
                    .minByOrNull { kotlin.math.abs(it.start - position) }
        select(clip?.id)
    }

    fun saveText(clipId: String?, content: String, fontSize: Double, color: String, fontWeight: Double? = null) {
        // Blank content, including whitespace only, saves nothing.
        if (content.isBlank()) return
        val clip = _ui.value.view?.clip(clipId)
        val track = clip?.let { c -> _ui.value.view?.tracks?.firstOrNull { it.id == c.trackId } }
        val captions = track?.captions
        change(t(R.string.common_text)) {
            // System caption lanes are patched by dispatch and then re-read. Otherwise the
            // returned payload's caption_track_id, if present, becomes createdId; if not, the
            // view's own createdId is kept.
            if (captions?.isSystem == true) {
                api.dispatch(
                    captionLanePatch(captions, content, captions.fontId, captions.lottieTextSize, path,
                        weight = fontWeight?.toInt()),
                )
                api.get(path)
            } else {
                val withText = api.setCaptionStyle(captions?.id, captions?.fontId, path)
                withText.view.copy(createdId = payloadString(withText.payload, "caption_track_id") ?: withText.view.createdId)
            }
        }
    }

    fun setCoverFrame() {
        val at = _ui.value.position
        change(t(R.string.phoneCover_title)) { apply(Commands.setCover(at)) }
    }

    fun setCoverPicture(uri: Uri?) {
        if (uri == null) return
        change(t(R.string.phoneCover_title)) {
            // Copies the picked picture to a file, then sets that file as the cover.
            val file = withContext(Dispatchers.IO) {
                val app = getApplication<Application>()
                val target = File(app.cacheDir, "cover")
                requireNotNull(app.contentResolver.openInputStream(uri)).use { input ->
                    target.outputStream().use { input.copyTo(it) }
                }
                target
            }
            // Passes null where setCoverFrame passes the playhead, together with the copied file's
            // path.
            apply(Commands.setCover(null, file.absolutePath))
        }
    }

    fun resetCover() {
        // With no cover set there is nothing to reset.
        if (_ui.value.view?.cover == null) return
        change(t(R.string.phoneCover_title)) { apply(Commands.setCover()) }
    }

    /** Adds a shape clip at the playhead and keeps the id of the created clip in the UI state. */
    fun addSticker(card: ShapeCard, name: String) {
        change(t(R.string.phoneEditor_sticker)) {
            val res = apply(Commands.addShapeClip(_ui.value.position, card.style, name))
            // Also writes the new id straight into the UI state, apart from the result the block
            // returns.
            res.createdId?.let { id -> _ui.update { it.copy(createdId = id) } }
            res
        }
    }

    fun import_(uris: List<Uri>, audio: Boolean) {
        // An empty pick imports nothing.
        if (uris.isEmpty()) return
        change(t(R.string.mediaPane_import)) { ImportMedia(uris, this, audio) }
    }

    fun importOverlay(uris: List<Uri>) {
        if (uris.isEmpty()) return
        change(t(R.string.phoneEditor_overlay)) { ImportOverlay(uris, this) }
    }

}
