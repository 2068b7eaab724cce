/*
 * Holds the editor's UI state as a StateFlow and turns user actions on clips, tracks and the
 * canvas into edit commands. Each action first reads the current snapshot from _ui, returns early
 * when there is nothing to change, and then submits its commands inside change with a
 * string-resource label. Several clip fields are sent in one Commands.batch so they arrive as a
 * single edit.
 */
package app.concat.editor.ui.editor

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.concat.editor.R
import app.concat.editor.api.ClipKind
import app.concat.editor.api.Commands
import app.concat.editor.api.ConcatApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import kotlin.math.abs

class EditorViewModel(application: Application) : AndroidViewModel(application) {
    private val app: Application get() = getApplication()
    val path: String

    val api = ConcatApi()

    val _ui = MutableStateFlow(EditorUi())
    val ui: StateFlow<EditorUi> = _ui.asStateFlow()

    /** Mute (or unmute) every video clip on a track. */
    fun setTrackSoundMuted(trackId: String, muted: Boolean) {
        // Only video clips on the given track are collected, so other kinds on that track keep
        // their muted state.
        val targets = _ui.value.view?.clips.orEmpty()
            .filter { it.trackId == trackId && it.kind == ClipKind.Video }
        // With no matching clips nothing is submitted, so no empty edit is recorded.
        if (targets.isEmpty()) return
        change(t(if (muted) R.string.studio_mute else R.string.phoneEditor_unmute)) {
            apply(
                Commands.batch(targets.map { Commands.updateClip(it.id, JSONObject().put("muted", muted)) }),
            )
        }
    }

    /** Toggle whether the selected clip's media is a placeholder slot. */
    fun toggleSlot() {
        val clip = selectedClip() ?: return
        val media = _ui.value.view?.media ?: return
        // Returns silently when the clip's mediaId has no entry in the media list.
        val item = media.find { it.id == clip.mediaId } ?: return
        change(t(R.string.phoneTemplates_slot)) {
            apply(Commands.setMediaPlaceholder(item.id, !item.placeholder))
        }
    }

    /** Mirror the selected clip horizontally. */
    fun flip() {
        val clip = selectedClip() ?: return
        change(t(R.string.motion_flip)) {
            // The new flipH value is the negation of the clip's current one, so repeated calls
            // alternate.
            apply(Commands.updateClip(clip.id, JSONObject().put("flipH", !clip.flipH)))
        }
    }

    // -- Compositing --

    /** Set a clip's scale, pan offset and rotation. */
    fun setTransform(clipId: String, scale: Double, offsetX: Double, offsetY: Double, rotation: Double) {
        change(t(R.string.phoneEditor_move)) {
            apply(Commands.setClipTransform(clipId, scale, offsetX, offsetY, rotation))
        }
    }

    /** Reset the selected clip's transform to its defaults. */
    fun resetTransform() {
        val clip = selectedClip() ?: return
        // Scale 1 with zero offsets and rotation is treated as the untransformed state.
        setTransform(clip.id, 1.0, 0.0, 0.0, 0.0)
    }

    /// Toggle a keyframe of every motion property at the playhead (clip-local
    /// 0..1).
    fun toggleKeyframe() {
        val clip = selectedClip() ?: return
        // This guard keeps the divisions below from dividing by zero.
        if (clip.duration <= 0) return
        // For example, position 3.0, start 2.0 and duration 4.0 give 0.25; a playhead outside the
        // clip is clamped to 0 or 1.
        val local = ((_ui.value.position - clip.start) / clip.duration).coerceIn(0.0, 1.0)
        val fps = _ui.value.view?.fps ?: 30.0
        // At 30 fps with duration 4, the tolerance is 0.5/120, about 0.0042 of the clip. When view
        // is null, 30 fps is used.
        val tolerance = 0.5 / (fps * clip.duration) // half a frame
        // Current values of the animated properties.
        val values = listOf(
            "scale" to clip.scale,
            "offsetX" to clip.offsetX,
            "offsetY" to clip.offsetY,
            "rotation" to clip.rotation,
            "opacity" to clip.opacity,
        )
        if (clip.keyedAt(local, tolerance)) {
            // Toggle off: drop every key at this position.
            val commands = clip.keys.flatMap { (prop, ladder) ->
                ladder
                    .filter { abs(it - local) <= tolerance }
                    .map { Commands.clearClipKey(clip.id, prop, it) }
            }
            change(t(R.string.phoneEditor_keyframe)) { apply(Commands.batch(commands)) }
        } else {
            change(t(R.string.phoneEditor_keyframe)) {
                apply(
                    Commands.batch(
                        values.map { (prop, base) ->
                            Commands.setClipKey(clip.id, prop, local, base)
                        },
                    ),
                )
            }
        }
    }

    /** Swap the canvas aspect ratio, keeping the frame rate. */
    fun setAspect(width: Int, height: Int) {
        val view = _ui.value.view ?: return
        if (view.width == width && view.height == height) return
        change(t(R.string.phoneEditor_aspect)) {
            // The existing rateNum and rateDen are passed back, so only the canvas size changes.
            api.setVideo(path, width, height, view.rateNum, view.rateDen)
        }
    }
}
