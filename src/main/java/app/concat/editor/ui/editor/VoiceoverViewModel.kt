/*
 * Runs one voiceover take at a time. start pauses the editor and remembers its playhead, then
 * steps through CountIn states one second apart. It then opens a recorder writing to a new file in
 * the media directory and publishes a Recording state every 50 ms. stop and discard both go
 * through finish, which cancels the coroutine, clears the shared recorder and file fields, returns
 * to Idle, and stops and releases the recorder. stop then hands the kept file to the editor at the
 * remembered position, while discard deletes it.
 */
package app.concat.editor.ui.editor

import android.app.Application
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.concat.editor.R
import app.concat.editor.concat
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Records a voiceover for the editor as AAC in an `m4a`, after a three-second count-in,
 * and places the take on the timeline as a sound.
 */
class VoiceoverViewModel(application: Application) : AndroidViewModel(application) {
  private val concat = application.concat

  private val _ui = MutableStateFlow(VoiceoverUi())
  val ui: StateFlow<VoiceoverUi> = _ui

  private var recorder: MediaRecorder? = null
  private var file: File? = null
  private var session: Job? = null
  private var at = 0.0

  /**
   * The count-in runs first, then the microphone opens; a failed open shows an error and
   * keeps no take.
   */
  fun start(editor: EditorViewModel) {
    // A second start during the count-in or a recording is ignored, so only one session and one
    // recorder exist at a time.
    if (session?.isActive == true) return
    editor.pause()
    // Kept in at so stop places the take where the playhead stood before the count-in, even if the
    // editor moves later.
    at = editor.ui.value.position
    session =
        viewModelScope.launch {
          for (tick in 3 downTo 1) {
            _ui.update { it.copy(state = VoiceoverState.CountIn(tick), error = null) }
            delay(1_000)
          }
          // The millisecond stamp gives each take its own file name.
          val take = File(concat.mediaDir, "voiceover-${System.currentTimeMillis()}.m4a")
          var made: MediaRecorder? = null
          val recorder =
              try {
                newRecorder().also { made = it }.apply {
                  setAudioSource(MediaRecorder.AudioSource.MIC)
                  setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                  setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                  setAudioSamplingRate(44_100)
                  setAudioEncodingBitRate(128_000)
                  setAudioChannels(1)
                  setOutputFile(take.absolutePath)
                  prepare()
                  start()
                }
              } catch (e: Exception) {
                // The whole UI is replaced, so the state falls back to Idle along with the
                // message. The recorder made is released; the recorder and file fields stay null,
                // so a later finish returns nothing.
                Log.e(TAG, "the recorder would not start", e)
                made?.release()
                _ui.update {
                  VoiceoverUi(error = getApplication<Application>().getString(R.string.phoneVoiceover_micFailed))
                }
                return@launch
              }
          this@VoiceoverViewModel.recorder = recorder
          file = take
          val began = SystemClock.elapsedRealtime()
          // The loop is tied to this recorder's identity: finish nulls the field, which ends it.
          // Cancelling the session also ends it at delay.
          while (this@VoiceoverViewModel.recorder === recorder) {
            // maxAmplitude is the peak since the previous call, scaled by the 16-bit maximum, so
            // 16384 reads about 0.5. A throw reads as silence.
            val level =
                try {
                  (recorder.maxAmplitude / 32767f).coerceIn(0f, 1f)
                } catch (_: Exception) {
                  0f
                }
            _ui.update {
              // For example, 2500 ms since began shows as 2.5 seconds.
              it.copy(state = VoiceoverState.Recording((SystemClock.elapsedRealtime() - began) / 1_000.0, level))
            }
            delay(50)
          }
        }
  }

  /** The context constructor arrived in API 31; below it only the no-argument one exists. */
  private fun newRecorder(): MediaRecorder =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(getApplication()) else @Suppress("DEPRECATION") MediaRecorder()

  /** Lands the take on the timeline at the position playback was paused at. */
  fun stop(editor: EditorViewModel) {
    // Nothing is placed when there is no take: still counting in, a failed start, or nothing
    // captured.
    val take = finish() ?: return
    editor.placeSound(take.absolutePath, at, getApplication<Application>().getString(R.string.voiceover_title))
  }

  /** Walks out without a take, the file going with it. */
  fun discard() {
    finish()?.delete()
  }

  private fun finish(): File? {
    // Cancelling first stops the count-in or the polling loop before the recorder is touched.
    session?.cancel()
    session = null
    val recorder = this.recorder
    this.recorder = null
    val take = file
    file = null
    _ui.update { it.copy(state = VoiceoverState.Idle) }
    // A stop during the count-in finds no recorder, and no file was ever named.
    if (recorder == null) return null
    return try {
      recorder.stop()
      take
    } catch (e: RuntimeException) {
      // `stop` fails on a recorder that captured nothing; the empty file goes with it.
      Log.w(TAG, "stop with nothing recorded", e)
      take?.delete()
      null
    } finally {
      // Release runs whether stop succeeded or threw.
      recorder.release()
    }
  }

  override fun onCleared() {
    // Leaving the screen mid-take drops the take instead of placing it.
    discard()
  }

  private companion object {
    const val TAG = "concat-voiceover"
  }
}
