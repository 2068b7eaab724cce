/*
 * Holds the editor's UI state for the project at path and turns user edits into commands on the
 * selected clip. Each setter runs its command inside change, labelled with a localized string.
 * Reverse jobs are tracked in reverses, cancelled through api, and followed through their reverse
 * events until the result is swapped in or an error is shown.
 */
package app.concat.editor.ui.editor

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.concat.editor.R
import app.concat.editor.api.Clip
import app.concat.editor.api.Commands
import app.concat.editor.api.ConcatApi
import app.concat.editor.api.JobTracker
import app.concat.editor.api.errorMessage
import app.concat.editor.api.wasCancelled
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class EditorViewModel(app: Application, val path: String) : AndroidViewModel(app) {
  /**
   * Must be assigned before cancelReverse runs or a reverse.done event arrives, since reading an
   * unset lateinit throws.
   */
  internal lateinit var api: ConcatApi

  internal val reverses = JobTracker()

  /**
   * Mutable state stays internal; outside callers get the read-only ui view.
   */
  internal val _ui = MutableStateFlow(EditorUi(panel = null))
  val ui: StateFlow<EditorUi> = _ui.asStateFlow()

  // --- clip actions ---

  fun setSpeed(speed: Double) {
    // Every setter here does nothing when selectedClip returns null.
    selectedClip()?.let { clip ->
      change(t(R.string.common_speed)) { apply(Commands.setClipSpeed(clip.id, speed)) }
    }
  }

  fun setVolume(volume: Double) {
    selectedClip()?.let { clip ->
      change(t(R.string.phoneCommon_volume)) { apply(Commands.updateClip(clip.id, JSONObject().put("volume", volume))) }
    }
  }

  fun setOpacity(opacity: Double) {
    selectedClip()?.let { clip ->
      change(t(R.string.common_opacity)) {
        // Only opacity is clamped, so 1.4 becomes 1.0 and -0.2 becomes 0.0; other values pass
        // through unchanged.
        apply(Commands.updateClip(clip.id, JSONObject().put("opacity", opacity.coerceIn(0.0, 1.0))))
      }
    }
  }

  fun setFades(fadeIn: Double, fadeOut: Double) {
    selectedClip()?.let { clip ->
      change(t(R.string.motion_fade)) {
        apply(Commands.updateClip(clip.id, JSONObject().put("fadeIn", fadeIn).put("fadeOut", fadeOut)))
      }
    }
  }

  /** Set one of the grade / effect fields on the selected clip. */
  fun setLook(labelRes: Int, patch: JSONObject) {
    selectedClip()?.let { clip ->
      change(t(labelRes)) { apply(Commands.updateClip(clip.id, patch)) }
    }
  }

  fun toggleMute() {
    selectedClip()?.let { clip ->
      change(t(if (clip.muted) R.string.phoneEditor_unmute else R.string.studio_mute)) {
        apply(Commands.updateClip(clip.id, JSONObject().put("muted", !clip.muted)))
      }
    }
  }

  /** Cancel the in-flight reverse job. */
  fun cancelReverse() {
    // Without a tracked job this returns before launching anything.
    val job = reverses.job ?: return
    viewModelScope.launch {
      try {
        api.reverseCancel(job)
      } catch (e: Exception) {
        // A failed cancel is only logged; reversing stays set until a reverse event clears it.
        Log.w("concat-editor", "reverse cancel failed", e)
      }
    }
  }

  /** Track a reverse's `reverse.*` events: progress, then swap-in on completion. */
  internal fun onReverse(event: JSONObject) {
    when (event.optString("event")) {
      "reverse.progress" ->
        _ui.update { it.copy(reversing = it.reversing?.copy(second = event.optDouble("fraction", 0.0).toFloat())) }
      "reverse.done" -> {
        reverses.stop()
        _ui.update { it.copy(reversing = null) }
        change(t(R.string.common_reverse)) { api.clipsUseReversed(path, event) }
      }
      "reverse.failed" -> {
        reverses.stop()
        _ui.update { it.copy(reversing = null) }
        // A cancelled job ends without a message.
        if (!wasCancelled(event)) say(errorMessage(event, t(R.string.phoneJobs_didNotWork)))
      }
    }
  }
}
