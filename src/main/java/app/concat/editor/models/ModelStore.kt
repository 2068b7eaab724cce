/*
 * Holds one ModelsState flow that the event handler and the refresh, download and delete calls all
 * change through atomic update blocks. Downloads are keyed by model id: download adds a zeroed
 * entry, progress events overwrite it, and done or failed events remove it, with done also
 * reloading the catalogue. Failures from any call land in the shared error field until
 * dismissError clears it. kindOf reads whichever catalogue was last loaded into state.
 */
package app.concat.editor.models

import android.content.Context
import android.util.Log
import app.concat.editor.R
import app.concat.editor.api.ConcatApi
import app.concat.editor.api.ModelInfo
import app.concat.editor.api.errorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Keeps the model catalogue — which speech-to-text models are on this device
 * and which can be fetched — current, and runs downloads. It subscribes to the
 * server's raw event stream for `models.progress` / `models.done` /
 * `models.failed`.
 */
class ModelStore(private val context: Context, private val api: ConcatApi, private val scope: CoroutineScope) {
    private val _state = MutableStateFlow(ModelsState())
    val state: StateFlow<ModelsState> = _state

    init {
        // Collection starts at construction and lasts as long as the scope; event names that
        // handle does not match are ignored.
        scope.launch { api.rawEvents.collect { handle(it) } }
    }

    private fun handle(event: JSONObject) {
        val id = event.optString("id")
        when (event.optString("event")) {
            "models.progress" -> _state.update {
                // Each progress event replaces the whole entry for the id, so a field the event
                // lacks reads as 0 or false.
                it.copy(
                    downloads = it.downloads + (
                        id to ModelDownload(
                            event.optLong("received"),
                            event.optLong("total"),
                            event.optBoolean("unpacking"),
                        )
                        ),
                )
            }
            "models.done" -> {
                // The entry is dropped first, then refresh reloads asynchronously to pick up the
                // newly installed model.
                _state.update { it.copy(downloads = it.downloads - id) }
                refresh()
            }
            "models.failed" ->
                _state.update {
                    it.copy(
                        downloads = it.downloads - id,
                        error = event.errorMessage(context.getString(R.string.phoneJobs_didNotWork)),
                    )
                }
        }
    }

    /** Reload the installed/download-state catalogue. */
    fun refresh() {
        scope.launch {
            try {
                val fresh = api.models()
                // The server's list replaces the catalogue wholesale.
                _state.update { it.copy(info = fresh, loaded = true) }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not caught below as an ordinary failure.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "models.list failed", e)
                _state.update { it.copy(loaded = true, error = e.message) }
            }
        }
    }

    /** The `/models/{kind}/...` group a model belongs to — speech models are
     *  the fallback for anything that isn't an explicit transcriber. */
    fun kindOf(model: ModelInfo): String =
        if (_state.value.info.transcribers.any { it.id == model.id }) "transcriber" else "speech"

    fun download(model: ModelInfo) {
        // A repeat call for an id already downloading does nothing, so two quick taps start only
        // one request.
        if (_state.value.downloads.containsKey(model.id)) return
        // Seeds progress at 0 of the catalogue size so a bar shows before the first progress event
        // arrives.
        _state.update { it.copy(downloads = it.downloads + (model.id to ModelDownload(0L, model.sizeBytes, false))) }
        scope.launch {
            try {
                api.modelsDownload(kindOf(model), model.id)
                // Keep the spinner up until models.done/failed arrives; see handle().
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only a failed request clears the entry; on success the entry stays until handle
                // removes it.
                _state.update { it.copy(downloads = it.downloads - model.id, error = e.message) }
            }
        }
    }

    fun delete(model: ModelInfo) {
        scope.launch {
            try {
                api.modelsDelete(kindOf(model), model.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message) }
            }
            // Runs after both success and failure, so the list reflects what the server now holds.
            refresh()
        }
    }

    fun dismissError() = _state.update { it.copy(error = null) }

    private companion object {
        const val TAG = "concat-models"
    }
}
