/*
 * Runs a captioning flow for one project path through the Setup, Hearing and Review steps, all
 * held in one StateFlow of CaptionsUi. The choose methods record the clip, model, language, layout
 * and style. transcribe starts a server job. A JobTracker receives every raw API event and passes
 * events on to handle, which writes progress, segments or failures into the state. In Review,
 * segments can be edited. place then sends the non-blank segments to the editor as one edit and
 * resets to Setup.
 */
package app.concat.editor.ui.editor

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.concat.editor.R
import app.concat.editor.api.CaptionSegment
import app.concat.editor.api.JobTracker
import app.concat.editor.api.errorMessage
import app.concat.editor.api.wasCancelled
import app.concat.editor.concat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

class CaptionsViewModel(application: Application, private val path: String) : AndroidViewModel(application) {

    private val api = application.concat.api
    private val _ui = MutableStateFlow(CaptionsUi())
    val ui: StateFlow<CaptionsUi> = _ui
    val tracker = JobTracker("captions") { handle(it) }

    init {
        // This collector runs for the lifetime of viewModelScope, so the tracker sees events
        // whether or not a job is running.
        viewModelScope.launch { api.rawEvents.collect { tracker.offer(it) } }
        viewModelScope.launch {
            val locale = getApplication<Application>().resources
                .configuration.locales[0].toLanguageTag()
            // Styles are requested for the device's first locale. Any failure leaves the style
            // list empty instead of showing an error.
            val styles = runCatching { api.captionStyles(locale) }.getOrDefault(emptyList())
            _ui.update { it.copy(styles = styles) }
        }
    }

    private fun handle(json: JSONObject) {
        when (json.optString("event")) {
            "captions.progress" -> _ui.update {
                it.copy(stage = json.optString("stage"),
                        fraction = json.optDouble("fraction", 0.0).toFloat())
            }
            "captions.done" -> {
                tracker.stop()
                val segments = CaptionSegment.list(json.optJSONArray("segments"))
                _ui.update {
                    // An empty segment list sends the flow back to Setup with the nothing-said
                    // message. Otherwise it enters Review with no error.
                    it.copy(step = if (segments.isEmpty()) CaptionsStep.Setup else CaptionsStep.Review,
                            segments = segments,
                            // No speech found: back to setup with a note.
                            error = if (segments.isEmpty()) {
                                getApplication<Application>().getString(R.string.phoneCaptions_nothingSaid)
                            } else null)
                }
            }
            "captions.failed" -> {
                tracker.stop()
                // A cancellation comes back failed too, and says so.
                _ui.update {
                    it.copy(step = CaptionsStep.Setup,
                            error = if (json.wasCancelled()) null
                                else json.errorMessage(
                                    getApplication<Application>().getString(R.string.phoneJobs_didNotWork)))
                }
            }
        }
    }

    fun chooseClip(id: String) {
        // The chosen clip is kept unchanged outside Setup, so it stays fixed while a job runs or
        // its captions are reviewed.
        _ui.update { if (it.step == CaptionsStep.Setup) it.copy(clipId = id) else it }
    }

    fun chooseModel(id: String) = _ui.update { it.copy(model = id) }
    fun chooseLanguage(code: String?) = _ui.update { it.copy(language = code) }
    fun chooseLayout(value: String) = _ui.update { it.copy(layout = value) }
    fun chooseStyle(value: String) = _ui.update { it.copy(style = value) }
    fun dismissError() = _ui.update { it.copy(error = null) }

    fun transcribe() {
        val ui = _ui.value
        // Without a clip or a model this returns silently. The language may be null and is passed
        // as is.
        val clipId = ui.clipId ?: return
        val model = ui.model ?: return
        _ui.update { it.copy(step = CaptionsStep.Hearing, stage = "starting",
            fraction = 0f, error = null) }
        tracker.expect()
        viewModelScope.launch {
            // Coroutine cancellation is rethrown. Any other exception while starting stops the
            // tracker and returns to Setup, showing the exception's message or a fallback string.
            try {
                tracker.start(api.captionsTranscribe(path, clipId, model, ui.language))
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                tracker.stop()
                _ui.update { it.copy(step = CaptionsStep.Setup, error =
                    e.message ?: getApplication<Application>().getString(R.string.phoneCaptions_didNotStart)) }
            }
        }
    }

    fun cancel() {
        // With no job id there is nothing to cancel on the server, so the flow is reset locally at
        // once.
        val job = tracker.job ?: run {
            tracker.stop()
            _ui.update { it.copy(step = CaptionsStep.Setup) }
            return
        }
        viewModelScope.launch {
            // When the cancel request succeeds, the state is left unchanged here. The job's
            // cancelled failed event then returns the flow to Setup through handle.
            try { api.captionsCancel(job) } catch (e: Exception) {
                tracker.stop()
                _ui.update { it.copy(step = CaptionsStep.Setup) }
            }
        }
    }

    /**
     * An index with no matching segment leaves the list unchanged.
     */
    fun editSegment(index: Int, text: String) {
        _ui.update { state ->
            state.copy(segments = state.segments.mapIndexed { i, s ->
                if (i == index) s.copy(text = text) else s
            })
        }
    }

    fun discard() = _ui.update { it.copy(step = CaptionsStep.Setup, segments = emptyList()) }

    /** Places every non-blank caption in one edit. */
    fun place(editor: EditorViewModel, done: () -> Unit) {
        val ui = _ui.value
        val clipId = ui.clipId ?: return
        // Blank texts are dropped. For example, "Hi", " " and "Bye" place two captions. If none
        // remain, nothing happens and done is not called.
        val segments = ui.segments.filter { it.text.isNotBlank() }
        if (segments.isEmpty()) return
        editor.edit(getApplication<Application>().getString(R.string.captions_captions)) {
            api.captionsPlace(path, clipId, segments, "bottom", "medium",
                ui.style, captionLayout(ui.layout))
        }
        // The state resets and done runs as soon as editor.edit returns. Position and size were
        // fixed to "bottom" and "medium" in the call above.
        _ui.update { it.copy(step = CaptionsStep.Setup, segments = emptyList()) }
        done()
    }
}

/**
 * "style" and any unrecognised choice give null, so no layout object is passed on. "short" and
 * "oneWord" differ only in wordsPerLine (0 against 1). For example, "oneWord" yields charsPerLine
 * 32, linesPerScreen 1 and wordsPerLine 1.
 */
fun captionLayout(choice: String): JSONObject? = when (choice) {
    "short" -> JSONObject().put("charsPerLine", 32).put("linesPerScreen", 1).put("wordsPerLine", 0)
    "oneWord" -> JSONObject().put("charsPerLine", 32).put("linesPerScreen", 1).put("wordsPerLine", 1)
    "twoLines" -> JSONObject().put("charsPerLine", 42).put("linesPerScreen", 2).put("wordsPerLine", 0)
    else -> null
}
