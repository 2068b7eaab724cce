/*
 * A view model for an editor screen that turns clip edits into ConcatApi calls on the record path
 * read from the launching intent, and publishes screen state as a StateFlow of EditorUi. Each edit
 * reads the selected clip, returns quietly when none is selected, and otherwise passes a labelled
 * suspend block to change. Some edits then move the selection to a clip found in the view the API
 * returns. Reversal runs as a job handled by a JobTracker built with api::status and ::refresh,
 * while the reversing field holds the clip id and its progress.
 */
package app.concat.editor.ui.editor

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.concat.editor.R
import app.concat.editor.api.Commands
import app.concat.editor.api.ConcatApi
import app.concat.editor.api.JobTracker
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class EditorViewModel(application: Application) : AndroidViewModel(application) {
  /**
   * requireNotNull makes construction throw when the intent carries no path extra.
   */
  val path: String = requireNotNull(application.recordIdFromIntent(EditorIntent.EXTRA_PATH)).toString()
  private val api = ConcatApi(application)
  private val _ui = MutableStateFlow(EditorUi())
  val ui: StateFlow<EditorUi> = _ui.asStateFlow()

  private val reverses = JobTracker(viewModelScope, api::status, ::refresh)

  /** Redoes the last undone step. */
  fun redo() = change(t(R.string.studio_redo)) { api.redo(path) }

  /** The selected clip, in two, cut at the playhead. */
  fun split() {
    val clip = selectedClip() ?: return
    change(t(R.string.phoneEditor_split)) {
      apply(Commands.splitClips(listOf(clip.id), _ui.value.position))
    }
  }

  /** The selected clip, gone from the cut. */
  fun delete() {
    val clip = selectedClip() ?: return
    // The selection is cleared before the change runs, so it never points at the removed clip id.
    _ui.update { it.copy(selectedClip = null) }
    change(t(R.string.common_delete)) {
      apply(Commands.removeClips(listOf(clip.id), true))
    }
  }

  /** Duplicates the selected clip and selects the copy. */
  fun duplicate() {
    val clip = selectedClip() ?: return
    change(t(R.string.studio_duplicate)) {
      val view = apply(Commands.duplicateClips(listOf(clip.id)))
      // When createdId is null the selection stays on the original clip.
      view.createdId?.let { duplicated -> _ui.update { it.copy(selectedClip = duplicated) } }
      view
    }
  }

  /** Freezes the frame under the playhead and selects the frozen clip. */
  fun freeze() {
    val clip = selectedClip() ?: return
    val position = _ui.value.position
    // Without a loaded view, 30 fps is assumed; at 30 fps a clip from 2.0 to 4.0 accepts playheads
    // strictly between about 2.033 and 3.967.
    val frame = 1.0 / (_ui.value.view?.fps ?: 30.0)
    if (position <= clip.start + frame || position >= clip.end - frame) {
      say(t(R.string.phoneEditor_moveInsideToFreeze))
      return
    }
    change(t(R.string.timelinePane_freeze)) {
      val view = api.clipsFreeze(path, clip.id, position)
      // The frozen clip is the one on the same track starting at the playhead, compared within
      // 1e-6 to absorb floating-point error.
      val frozen = view.clips.firstOrNull { it.trackId == clip.trackId && abs(it.start - position) < 1e-6 }
      frozen?.let { f -> _ui.update { it.copy(selectedClip = f.id) } }
      view
    }
  }

  /** Swaps the selected clip's media. */
  fun replace(uri: Uri?) {
    val clip = selectedClip() ?: return
    if (uri == null) return
    change(t(R.string.export_replace)) {
      // Reading the content URI into a file blocks, so it runs on the IO dispatcher.
      val file = withContext(Dispatchers.IO) { uri.toFile(getApplication()) }
      api.clipsReplace(path, clip.id, file.absolutePath)
    }
  }

  /** Plays it backwards; the reversal runs as a tracked job. */
  fun reverse() {
    val clip = selectedClip() ?: return
    // Only one reversal may run at a time.
    if (_ui.value.reversing != null) {
      say(t(R.string.phoneEditor_reverseRunning))
      return
    }
    _ui.update { it.copy(reversing = clip.id to 0f) }
    reverses.expect()
    viewModelScope.launch {
      try {
        reverses.start(api.clipsReverse(path, clip.id))
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // On failure the tracker is stopped and reversing is cleared so another reversal can
        // start.
        reverses.stop()
        _ui.update { it.copy(reversing = null) }
        say(e.message ?: t(R.string.phoneEditor_reverseNotStarted))
      }
    }
  }

}
