/*
 * Opens a project through the API, builds a preview bridge off the main thread and publishes
 * project, shapes, playhead and playing state through one StateFlow. Coroutines started in init
 * share that flow. Seek positions and live chain edits arrive through conflated channels, so only
 * the newest value is handled. Chain edits run under a mutex so they never overlap other locked
 * edits. A polling loop copies the bridge's snapshot into the state. Finished-job events from the
 * API trigger a blob sweep, cache(), sharing of a lone finished render and reloading of shapes.
 */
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
import app.concat.editor.api.JobTracker
import app.concat.editor.engine.PreviewBridge
import app.concat.editor.getConcat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class EditorViewModel(
    application: Application,
    /** The project to open. */
    val path: String,
) : AndroidViewModel(application) {

    private val concat: ConcatApplication = getConcat(application)
    private val api: ConcatApi = concat.api

    private val _ui = MutableStateFlow(EditorUi())
    val ui: StateFlow<EditorUi> = _ui

    /** Edits run one at a time. */
    private val edits = Mutex()

    /** The surface can arrive before the preview exists; hold it rather than drop it. */
    private var pending: Triple<Surface, Int, Int>? = null
    private var closed = false

    /** Seek positions; only the latest one is kept. */
    private val seeks = Channel<Double>(Channel.CONFLATED)

    @Volatile
    private var preview: PreviewBridge? = null

    /**
     * Compared against SystemClock.uptimeMillis() by the polling loop, so it must hold a value on
     * that same clock.
     */
    @Volatile
    private var scrubbedAt = 0L

    /**
     * Holds node, target and chain list for one live edit; rapid changes collapse to the latest
     * before it is applied.
     */
    private val liveChains = Channel<Triple<String, String, List<JSONObject>>>(Channel.CONFLATED)


    private val reverses = JobTracker("reverse", ::reverseTracked)

    init {
        viewModelScope.launch {
            try {
                val view = api.open(path)
                _ui.update { it.copy(project = view) }
                // The bridge is built off the main thread; a surface that arrived first is attached now.
                val bridge = withContext(Dispatchers.IO) { made() }
                preview = bridge
                // Only a surface already held in pending is attached here; if none arrived yet,
                // nothing is attached.
                pending?.let { (surface, width, height) ->
                    bridge.attachSurface(surface, width, height, MODE)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.e(TAG, "could not open $path", error)
                say(error.message ?: t(R.string.phoneEditor_wouldNotOpen))
            }
        }

        viewModelScope.launch {
            // collectLatest cancels an unfinished cache(length) call when the duration changes
            // again.
            ui.map { it.project?.timeline?.duration }.distinctUntilChanged()
                .collectLatest { length -> cache(length) }
        }

        viewModelScope.launch {
            // A new revision calls cache() with no length.
            ui.map { it.project?.timeline?.revision }.distinctUntilChanged()
                .collectLatest { cache() }
        }

        viewModelScope.launch {
            try {
                val shapes = api.shapes()
                _ui.update { it.copy(shapes = shapes) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w(TAG, "shapes.list failed", error)
            }
        }

        // Seeks that arrive while preview is still null are consumed and dropped.
        viewModelScope.launch(Dispatchers.IO) { for (frame in seeks) preview?.seek(frame) }

        viewModelScope.launch {
            while (true) {
                val bridge = preview
                // For example, with a scrub at 10 000 ms, a poll at 10 200 ms skips the snapshot,
                // so the playhead does not jump back under the user's finger.
                if (bridge != null && SystemClock.uptimeMillis() - scrubbedAt > 300) {
                    val (position, playing, looping) = withContext(Dispatchers.IO) { bridge.snapshot() }
                    _ui.update { it.copy(position = position, playing = playing, looping = looping) }
                }
                // This gives roughly 30 polls a second while playing and 4 while paused.
                delay(if (_ui.value.playing) 33L else 250L)
            }
        }

        viewModelScope.launch {
            for ((node, target, chains) in liveChains) {
                edits.withLock {
                    try {
                        val view = apply(Commands.setChain(node, target, chains))
                        // The bridge reloads before the new view is published.
                        withContext(Dispatchers.IO) { preview?.reload() }
                        _ui.update { it.copy(project = view) }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // A failed live edit is only logged, and the loop goes on with the next
                        // value.
                        Log.w(TAG, "live parameter failed", error)
                    }
                }
            }
        }

        viewModelScope.launch {
            api.rawEvents.collect { line ->
                when (val event = Events.parse(line)) {
                    is Event.Finished -> {
                        apply(Commands.sweepBlobs())
                        cache()

                        if (event.operation == "project.render") {
                            val finished = ui.value.project?.renders.orEmpty().filter { it.finished }
                            // Sharing happens only when exactly one render has finished.
                            if (finished.size == 1) share(finished.first().id)
                        }

                        when (event.operation) {
                            "project.analyze" -> analyze()
                            "shapes.upload", "shapes.remove" -> runCatching { api.shapes() }
                                .onSuccess { shapes -> _ui.update { it.copy(shapes = shapes) } }
                        }
                    }

                    else -> Unit
                }
            }
        }
    }

    companion object {
        const val CARD = ".concat-card.json"
        private const val COVER_SIDE = 160
        private const val MODE = "vulkan"
        private const val TAG = "concat-editor"
        const val THUMBNAIL = ".concat-thumb.png"
    }
}
