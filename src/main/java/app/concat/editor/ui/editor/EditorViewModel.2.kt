package app.concat.editor.ui.editor

import android.app.Application
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.concat.editor.ConcatApplication
import app.concat.editor.R
import app.concat.editor.api.Commands
import app.concat.editor.api.ConcatApi
import app.concat.editor.api.ProjectView
import app.concat.editor.engine.PreviewBridge
import app.concat.editor.export.ExportManager
import app.concat.editor.models.ModelStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the editor screen's state for one project path: UI state flows out through ui, and edits,
 * playback and scrubbing flow in through the public methods.
 */
class EditorViewModel(application: Application, val path: String) : AndroidViewModel(application) {

  private val _ui = MutableStateFlow(EditorUi())
  val ui: StateFlow<EditorUi> = _ui.asStateFlow()

  private val app = getApplication<ConcatApplication>()
  /**
   * Must be assigned before any edit runs, since change and apply read it and a lateinit read
   * before assignment throws.
   */
  private lateinit var api: ConcatApi

  /** The app-wide exports tracker. */
  val exports: ExportManager get() = app.exports

  /** The app-wide model store. */
  val models: ModelStore get() = app.models

  /**
   * Volatile because it is read from Dispatchers.IO coroutines as well as the caller's thread.
   */
  @Volatile
  private var preview: PreviewBridge? = null

  /**
   * Uptime in milliseconds of the most recent scrubTo call.
   */
  @Volatile
  private var scrubbedAt: Long = 0L

  // One edit mutating at a time.
  private val edits = Mutex()

  /**
   * Holds the latest surface and size, or null once the surface is destroyed.
   */
  private var pending: Triple<Surface, Int, Int>? = null

  /** Scrub-to requests coalesce here — only the newest seek matters. */
  private val seeks = Channel<Double>(Channel.CONFLATED)

  /** Remember the surface and attach the preview to it, if there is one. */
  fun surfaceChanged(surface: Surface, width: Int, height: Int) {
    pending = Triple(surface, width, height)
    // Without a preview the surface is only remembered in pending.
    preview?.attachSurface(surface, width, height, "vulkan")
  }

  fun surfaceDestroyed() {
    pending = null
    preview?.detachSurface()
  }

  /** Play or pause the preview, polling the playhead while playing. */
  fun togglePlay() {
    val bridge = preview ?: return
    viewModelScope.launch(Dispatchers.IO) {
      // Playing state is read inside the coroutine, so the branch follows the state at run time,
      // not at the time of the call.
      if (_ui.value.playing) {
        runCatching { bridge.pause() }
        _ui.update { it.copy(playing = false, position = runCatching { bridge.time().playheadSeconds }.getOrDefault(it.position)) }
      } else {
        runCatching { bridge.play() }
        _ui.update { it.copy(playing = true) }
        // Poll the playhead while playing.
        while (_ui.value.playing && isActive) {
          val t = runCatching { bridge.time() }.getOrNull()
          if (t != null) _ui.update { it.copy(position = t.playheadSeconds) }
          // Polling every 33 ms gives roughly 30 playhead updates per second.
          delay(33)
        }
      }
    }
  }

  fun pause() {
    val bridge = preview ?: return
    viewModelScope.launch(Dispatchers.IO) {
      runCatching { bridge.pause() }
      _ui.update { it.copy(playing = false, position = runCatching { bridge.time().playheadSeconds }.getOrDefault(it.position)) }
    }
  }

  /** Scrub: clamp to the project's duration, pause playback and queue a seek. */
  fun scrubTo(seconds: Double) {
    // With a duration of 12.0, a request for 15.0 becomes 12.0 and one for -1.0 becomes 0.0; with
    // no view loaded the upper bound is 0.0, so every scrub lands on 0.0.
    val clamped = seconds.coerceIn(0.0, _ui.value.view?.duration ?: 0.0)
    scrubbedAt = SystemClock.uptimeMillis()
    if (_ui.value.playing) pause()
    _ui.update { it.copy(position = clamped) }
    // On a conflated channel trySend does not wait; an unread older seek is replaced by this one.
    seeks.trySend(clamped)
  }

  fun select(clipId: String?) = _ui.update { it.copy(selected = clipId) }

  // MARK: Edits

  /** Run one edit command, mutating under the edit lock. */
  private fun change(s: String, body: suspend () -> ProjectView?) {
    viewModelScope.launch {
      // Launched edits queue on the mutex, so mutating and view always reflect one command at a
      // time, in launch order.
      edits.withLock {
        _ui.update { it.copy(mutating = true) }
        try {
          val next = body()
          if (next != null) {
            // Reopening happens only after a successful edit, and its failures are swallowed, so
            // the new view is still shown.
            withContext(Dispatchers.IO) { runCatching { api.open(path); preview?.openWhenReady(path) } }
            _ui.update {
              // The selection is cleared if the edit removed that clip, and the playhead is pulled
              // back inside the new duration, for example from 20.0 to 15.0.
              val sel = it.selected?.takeIf { id -> next.clip(id) != null }
              it.copy(view = next, selected = sel, position = it.position.coerceAtMost(next.duration))
            }
          }
        } catch (e: CancellationException) {
          // Cancellation is rethrown so that a cancelled scope is not reported to the user as a
          // failed edit.
          throw e
        } catch (e: Exception) {
          Log.w("concat-editor", "$s failed", e)
          // Without an exception message, the user sees the localized failure text built from the
          // edit's label.
          say(e.message ?: t(R.string.phoneEditor_didNotWork, s))
        } finally {
          _ui.update { it.copy(mutating = false) }
        }
      }
    }
  }

  private suspend fun apply(command: JSONObject): ProjectView = api.apply(path, command)

  /** Run a caller-supplied edit through the edit pipeline. */
  fun edit(label: String, body: suspend () -> ProjectView?) = change(label, body)

  /** Move a clip to a new start time, optionally onto another lane. */
  fun move(clipId: String, start: Double, target: LaneTarget) {
    // Negative starts clamp to zero, so -0.4 becomes 0.0.
    val start = start.coerceAtLeast(0.0)
    change(t(R.string.phoneEditor_move)) {
      // Cross-lane moves carry the destination lane's name.
      val args = JSONObject()
        .put("clip_id", clipId).put("start_seconds", start)
      if (target is LaneTarget.Existing && target.id != ProjectView.MAIN_LANE) {
        // The lane is looked up in the current view by id; if it is not found, no lane_to is sent.
        _ui.value.view?.lanes?.firstOrNull { it.id == target.id }?.let { args.put("lane_to", it.name) }
      }
      apply(JSONObject().put("op", "clip_ops").put("args", JSONArray().put(args)))
    }
  }

  /** Trim one edge of a clip by a time delta, in seconds. */
  fun trim(clipId: String, edge: String, delta: Double) =
    change(t(R.string.phoneEditor_trim)) {
      apply(Commands.trimClip(clipId, edge, delta, false))
    }

  /** Import a sound file, place it at a time and select the new clip. */
  fun placeSound(file: String, at: Double, label: String) =
    change(label) {
      // Calls the api directly instead of apply, because importing is not a JSON command.
      val imported = api.import_(path, file)
      // Without a reported id, find the imported item by its path or file name.
      val id = imported.createdId
        ?: imported.media.firstOrNull { it.path == file || File(it.path).name == File(file).name }?.id
        ?: return@change imported
      val next = apply(Commands.addClipsInSequence(listOf(id), at))
      // Selecting here works because change's later update keeps a selection only when next
      // contains that clip.
      next.createdId?.let { created -> _ui.update { it.copy(selected = created) } }
      next
    }

}
