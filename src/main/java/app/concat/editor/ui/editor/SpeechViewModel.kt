/*
 * Turns the typed text into a speech job and, when the job finishes, places the audio file on an
 * editor's timeline. speak reads the current SpeechUi, saves the target editor, the playhead
 * position and the caller's callback, marks the run as running and starts the job through the api.
 * Every raw api event is offered to the tracker, which was built with handle as its callback.
 * handle updates the progress, places the finished file or records an error.
 */
package app.concat.editor.ui.editor

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.concat.editor.R
import app.concat.editor.concat
import app.concat.editor.api.ConcatApi
import app.concat.editor.api.JobTracker
import app.concat.editor.api.errorMessage
import app.concat.editor.api.wasCancelled
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Turns typed text into speech and puts it on the timeline as an audio clip.
 */
class SpeechViewModel(
    application: Application,
    private val path: String,
) : AndroidViewModel(application) {
    private val api: ConcatApi = application.concat.api

    private val _ui = MutableStateFlow(SpeechUi())
    val ui: StateFlow<SpeechUi> = _ui

    private var editor: EditorViewModel? = null
    /**
     * Playhead position captured by speak, so the clip lands there even if the playhead moves
     * during the run.
     */
    private var at: Double = 0.0
    /**
     * Set by speak and cleared after it runs, or by cancel and detach, so a caller that has left
     * is not called.
     */
    private var finished: (() -> Unit)? = null

    private val tracker = JobTracker("speech", ::handle)

    init {
        // Collection lasts as long as the view model scope, and every raw event goes to the
        // tracker, not only speech ones.
        viewModelScope.launch {
            api.rawEvents.collect { tracker.offer(it) }
        }
    }

    private fun handle(event: JSONObject) {
        when (event.optString("event")) {
            "speech.progress" ->
                _ui.update {
                    it.copy(
                        stage = event.optString("stage"),
                        fraction = event.optDouble("fraction", 0.0).toFloat(),
                    )
                }

            "speech.done" -> {
                tracker.stop()
                // Only the text is cleared, so model, voice and speed stay chosen for the next
                // run.
                _ui.update { it.copy(running = false, text = "") }
                editor?.placeSound(
                    event.optString("file"),
                    at,
                    getApplication<Application>().getString(R.string.phoneSpeech_readAloud),
                )
                finished?.invoke()
                finished = null
            }

            "speech.failed" -> {
                tracker.stop()
                // A deliberate cancel isn't a failure.
                _ui.update {
                    val cancelled = event.wasCancelled()
                    it.copy(
                        running = false,
                        error =
                            if (cancelled) {
                                null
                            } else {
                                event.errorMessage(getApplication<Application>().getString(R.string.phoneJobs_didNotWork))
                            },
                    )
                }
            }
        }
    }

    fun setText(text: String) = _ui.update { it.copy(text = text) }

    fun chooseModel(id: String) = _ui.update { it.copy(model = id) }

    fun chooseVoice(id: Int) = _ui.update { it.copy(voice = id) }

    fun setSpeed(speed: Float) = _ui.update { it.copy(speed = speed) }

    /**
     * Speaks the text, putting the resulting clip at the playhead on [editor]'s
     * timeline and calling [done] once it is placed.
     */
    fun speak(
        editor: EditorViewModel,
        done: () -> Unit,
    ) {
        val ui = _ui.value
        // Without a model nothing starts. A missing voice falls back to 0, and blank text returns
        // before any state changes.
        val model = ui.model ?: return
        val voice = ui.voice ?: 0
        if (ui.text.isBlank()) return

        this.editor = editor
        at = editor.ui.value.position
        finished = done
        _ui.update { it.copy(running = true, stage = "starting", fraction = 0f, error = null) }
        tracker.expect()
        viewModelScope.launch {
            try {
                val job = api.speechSpeak(path, ui.text.trim(), model, voice, ui.speed.toDouble())
                tracker.start(job)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                tracker.stop()
                _ui.update {
                    it.copy(running = false, error = e.message ?: getApplication<Application>().getString(R.string.phoneSpeech_didNotStart))
                }
            }
        }
    }

    fun cancel() {
        // Does nothing until the tracker holds a job. On a successful request, the stop is left to
        // the speech.failed event, which shows no error for a cancel. Only a failing request
        // resets running here.
        val job = tracker.job ?: return
        finished = null
        viewModelScope.launch {
            try {
                api.speechCancel(job)
            } catch (e: Exception) {
                tracker.stop()
                _ui.update { it.copy(running = false) }
            }
        }
    }

    /** Forgets the caller without cancelling the work. */
    fun detach() {
        finished = null
    }
}
