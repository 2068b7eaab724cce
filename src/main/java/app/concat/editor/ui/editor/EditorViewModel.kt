/*
 * Opens a project through the API, builds a preview bridge off the main thread and publishes
 * project, shapes, playhead and playing state through one StateFlow. Coroutines started in init
 * share that flow. Seek positions and live chain edits arrive through conflated channels, so only
 * the newest value is handled. Chain edits run under a mutex so they never overlap other locked
 * edits. A polling loop copies the bridge's snapshot into the state. Reverse-job events from the
 * API go to the reverse tracker; the clip bounds and the cover picture follow the project view.
 */
package app.concat.editor.ui.editor

import android.app.Application
import android.net.Uri
import android.os.SystemClock
import android.provider.OpenableColumns
import android.util.Log
import android.view.Surface
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.concat.editor.ConcatApplication
import app.concat.editor.R
import app.concat.editor.api.AppliedEffect
import app.concat.editor.api.ClipKind
import app.concat.editor.api.Commands
import app.concat.editor.api.ConcatApi
import app.concat.editor.api.JobTracker
import app.concat.editor.api.ProjectView
import app.concat.editor.api.ShapeCard
import app.concat.editor.api.errorMessage
import app.concat.editor.api.wasCancelled
import app.concat.editor.concat
import app.concat.editor.engine.PreviewBridge
import app.concat.editor.export.ExportChoice
import app.concat.editor.export.ExportManager
import app.concat.editor.models.ModelStore
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds the editor screen's state for one project path: UI state flows out through ui, and edits,
 * playback and scrubbing flow in through the public methods.
 * The editor session for one open project; edits go through [change].
 */
class EditorViewModel(
    application: Application,
    /** The project to open. */
    val path: String,
) : AndroidViewModel(application) {

    private val app: ConcatApplication = application.concat
    internal val api: ConcatApi = app.api

    /**
     * The single mutable state; ui exposes it read-only, and every action reads _ui.value as a
     * snapshot at call time.
     */
    internal val _ui = MutableStateFlow(EditorUi())
    val ui: StateFlow<EditorUi> = _ui.asStateFlow()

    /** The app-wide exports tracker. */
    val exports: ExportManager get() = app.exports

    /** The app-wide model store. */
    val models: ModelStore get() = app.models

    /** Edits run one at a time. */
    private val edits = Mutex()

    /**
     * The surface can arrive before the preview exists; hold it rather than drop it.
     * Holds the latest surface and size, or null once the surface is destroyed.
     */
    private var pending: Triple<Surface, Int, Int>? = null

    /** Set once [close] has begun; no more saves start after that. */
    private var closed = false

    /** Seek positions; only the latest one is kept. */
    private val seeks = Channel<Double>(Channel.CONFLATED)

    /**
     * The running preview player; taken and shut down by [close] or [onCleared].
     * Volatile because it is read from Dispatchers.IO coroutines as well as the caller's thread.
     */
    @Volatile
    internal var preview: PreviewBridge? = null

    /**
     * Uptime in milliseconds of the most recent scrubTo call.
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


    internal val reverses: JobTracker = JobTracker("reverse", reverseHandler())

    init {
        viewModelScope.launch {
            try {
                val view = api.open(path)
                _ui.update { it.copy(view = view) }
                // The bridge is built off the main thread; a surface that arrived first is attached now.
                val bridge = withContext(Dispatchers.IO) { PreviewLoader(this@EditorViewModel).load() }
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
            // collectLatest cancels an unfinished bounds fetch when the view changes
            // again.
            ProjectViewFlow(ui).distinctUntilChanged()
                .collectLatest { view -> BoundsLoader(this@EditorViewModel).update(view) }
        }

        viewModelScope.launch {
            // A new cover renders the cover picture again.
            CoverJsonFlow(ui).distinctUntilChanged()
                .collectLatest { cover -> CoverLoader(this@EditorViewModel).load(cover) }
        }

        viewModelScope.launch {
            try {
                val shapes = api.shapes()
                _ui.update { it.copy(stickers = shapes) }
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
                    val (position, playing, slower) = withContext(Dispatchers.IO) { PreviewStateReader(bridge).read() }
                    _ui.update { it.copy(position = position, playing = playing, previewSlower = slower) }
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
                        withContext(Dispatchers.IO) { PreviewRefresher(this@EditorViewModel).refresh() }
                        _ui.update { it.copy(view = view) }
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
            api.rawEvents.collect(ReversesCollector(this@EditorViewModel))
        }
    }

    /** Remember the surface and attach the preview to it, if there is one. */
    fun surfaceChanged(surface: Surface, width: Int, height: Int) {
        pending = Triple(surface, width, height)
        // Without a preview the surface is only remembered in pending.
        preview?.attachSurface(surface, width, height, MODE)
    }

    fun surfaceDestroyed() {
        pending = null
        preview?.detachSurface()
    }

    /** Play or pause the preview; the polling loop follows the playhead while playing. */
    fun togglePlay() {
        val bridge = preview ?: return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { togglePlayBridge(bridge) }
        }
    }

    fun pause() {
        val bridge = preview ?: return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { pause(bridge) }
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

    /** Run one edit command, busy under the edit lock. */
    private fun change(label: String, body: suspend () -> ProjectView?) {
        viewModelScope.launch {
            // Launched edits queue on the mutex, so busy and view always reflect one command at a
            // time, in launch order.
            edits.withLock {
                _ui.update { it.copy(busy = true) }
                try {
                    val next = body()
                    if (next != null) {
                        // The preview refreshes only after a successful edit, and its failures are
                        // swallowed, so the new view is still shown.
                        withContext(Dispatchers.IO) { runCatching { refreshPreview(this@EditorViewModel) } }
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
                    Log.w(TAG, "$label failed", e)
                    // Without an exception message, the user sees the localized failure text built from the
                    // edit's label.
                    say(e.message ?: t(R.string.phoneEditor_didNotWork, label))
                } finally {
                    _ui.update { it.copy(busy = false) }
                }
            }
        }
    }

    internal suspend fun apply(command: JSONObject): ProjectView = api.apply(path, command)

    /** Run a caller-supplied edit through the edit pipeline. */
    fun edit(label: String, body: suspend () -> ProjectView?) = change(label, body)

    /** Move a clip to a new start time, optionally onto another lane. */
    fun move(clipId: String, start: Double, target: LaneTarget) {
        // Negative starts clamp to zero, so -0.4 becomes 0.0.
        val start = start.coerceAtLeast(0.0)
        change(t(R.string.phoneEditor_move)) {
            // Cross-lane moves name the destination track, or a new lane at the top or bottom.
            move(target, clipId, start)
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
            val imported = api.import(path, file)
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

    /*
     * Turns editor actions on clips into command objects and applies them through change(), under a
     * label built from a string resource. Adding a package either replaces or inserts a transition
     * clip, or appends a fresh effect to the selected clip's audio filters or video effects chain.
     * Link edits are streamed as live previews, while link removals rebuild the chain and replace it
     * in full. The `_ui` state supplies the current view, position and selection, and is updated
     * whenever a new clip is created.
     */

    /**
     * Adds a package as an effect or audio filter on the selected clip, or as a
     * transition clip that replaces a selected transition.
     */
    fun applyPackage(kind: String, packageId: String, name: String) {
        if (kind == "transition") {
            val sel = selectedClip()
            // A selected transition is swapped in place: it is removed without ripple and a new
            // one is added at the same start, duration and track, all sent as one batch.
            if (sel != null && sel.kind == ClipKind.Transition) {
                change(t(R.string.clipInspector_transition)) {
                    val view = apply(
                        Commands.batch(
                            listOf(
                                Commands.removeClips(listOf(sel.id), ripple = false),
                                Commands.addTransitionClip(
                                    packageId,
                                    name,
                                    sel.start,
                                    sel.duration,
                                    sel.trackId,
                                ),
                            ),
                        ),
                    )
                    // Selects the new clip when the command reports a created id.
                    view.createdId?.let { id ->
                        _ui.update { it.copy(selected = id) }
                    }
                    view
                }
                return
            }
            // Starts the one-second transition half a second before the anchor. A clip at 3.0
            // gives 2.5, and a position of 0.2 gives -0.3, which is clamped to 0.0.
            val start = ((sel?.start ?: _ui.value.position) - 0.5).coerceAtLeast(0.0)
            change(t(R.string.clipInspector_transition)) {
                val view = apply(
                    Commands.addTransitionClip(packageId, name, start, 1.0),
                )
                view.createdId?.let { id ->
                    _ui.update { it.copy(selected = id) }
                }
                view
            }
            return
        }
        // Effects and filters need a target clip; without one, a message is shown and nothing
        // changes.
        val clip = selectedClip() ?: run {
            say(t(R.string.phoneEditor_selectClipFirst))
            return
        }
        // Only "audio" targets filters; any other kind goes to videoEffects.
        val field = if (kind == "audio") "filters" else "videoEffects"
        val chain = (if (kind == "audio") clip.filters else clip.videoEffects)
            .map { it.raw }
        // Appends the new effect last and replaces the whole chain.
        change(name) { apply(Commands.setChain(clip.id, field, chain + AppliedEffect.fresh(packageId))) }
    }

    /** Replaces one link in a clip's chain and sends the chain for a live preview. */
    fun setLink(clipId: String, field: String, index: Int, link: JSONObject) {
        // Silently ignores a missing view, an unknown clip, a transition or an out-of-range index.
        val view = _ui.value.view ?: return
        val clip = view.clip(clipId) ?: return
        if (clip.kind == ClipKind.Transition) return
        val next = (if (field == "filters") clip.filters else clip.videoEffects)
            .map { it.raw }.toMutableList()
        if (index !in next.indices) return
        next[index] = link
        // Bypasses change(), so the preview is sent without going through its label and command
        // application.
        liveChains.trySend(Triple(clipId, field, next))
    }

    fun removeLink(clipId: String, field: String, index: Int) {
        val view = _ui.value.view ?: return
        val clip = view.clip(clipId) ?: return
        // Any field other than "filters" is treated as videoEffects.
        val next = (if (field == "filters") clip.filters else clip.videoEffects)
            .map { it.raw }.toMutableList()
        if (index in next.indices) {
            next.removeAt(index)
            change(t(R.string.common_remove)) { apply(Commands.setChain(clipId, field, next)) }
        }
    }

    fun removeLinks(clipId: String, links: List<Pair<String, Int>>) {
        val view = _ui.value.view ?: return
        val clip = view.clip(clipId) ?: return
        if (links.isEmpty()) return
        // Group by field and remove from the end first, so earlier
        // indices remain valid while we splice.
        val commands = mutableListOf<JSONObject>()
        for (field in listOf("videoEffects", "filters")) {
            val indices = links.filter { it.first == field }.map { it.second }
                .toSortedSet(reverseOrder())
            if (indices.isEmpty()) continue
            val next = (if (field == "filters") clip.filters else clip.videoEffects)
                .map { it.raw }.toMutableList()
            // Indices outside the chain are skipped.
            indices.forEach { i -> if (i in next.indices) next.removeAt(i) }
            commands += Commands.setChain(clipId, field, next)
        }
        change(t(R.string.common_remove)) {
            // A single field is sent as its own command, while two fields are wrapped in a batch.
            apply(if (commands.size == 1) commands[0] else Commands.batch(commands))
        }
    }

    /**
     * Undo is routed through change() with its own label and delegated to the api for this path.
     */
    fun undo() { change(t(R.string.studio_undo)) { api.undo(path) } }

    /*
     * Turns clip edits into ConcatApi calls on the project path. Each edit
     * reads the selected clip, returns quietly when none is selected, and otherwise passes a labelled
     * suspend block to change. Some edits then move the selection to a clip found in the view the API
     * returns. Reversal runs as a job handled by a JobTracker that hands its events to onReverse,
     * while the reversing field holds the clip id and its progress.
     */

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
        _ui.update { it.copy(selected = null) }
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
            view.createdId?.let { duplicated -> _ui.update { it.copy(selected = duplicated) } }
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
            frozen?.let { f -> _ui.update { it.copy(selected = f.id) } }
            view
        }
    }

    /** Swaps the selected clip's media. */
    fun replace(uri: Uri?) {
        val clip = selectedClip() ?: return
        if (uri == null) return
        change(t(R.string.export_replace)) {
            // Reading the content URI into a file blocks, so it runs on the IO dispatcher.
            val file = withContext(Dispatchers.IO) { replaceFile(uri) }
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

    /*
     * Each setter runs its command on the selected clip inside change, labelled with a localized
     * string. Reverse jobs are tracked in reverses, cancelled through api, and followed through their
     * reverse events until the result is swapped in or an error is shown.
     */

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
                Log.w(TAG, "reverse cancel failed", e)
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
                if (!event.wasCancelled()) say(event.errorMessage(t(R.string.phoneJobs_didNotWork)))
            }
        }
    }

    /*
     * Turns user actions on clips, tracks and the canvas into edit commands. Each action first reads
     * the current snapshot from _ui, returns early when there is nothing to change, and then submits
     * its commands inside change with a string-resource label. Several clip fields are sent in one
     * Commands.batch so they arrive as a single edit.
     */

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

    /*
     * Each action reads the current EditorUi snapshot from _ui
     * and returns early when there is nothing to act on. Otherwise it passes a label string and a
     * block to change. The block calls the api, or apply with a Commands value, and yields the
     * resulting project state.
     */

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
                    .minByOrNull { abs(it.start - position) }
        select(clip?.id)
    }

    fun saveText(clipId: String?, content: String, fontSize: Double, color: String, fontWeight: Double? = null) {
        // Blank content, including whitespace only, saves nothing.
        if (content.isBlank()) return
        val clip = _ui.value.view?.clip(clipId)
        val track = clip?.let { c -> _ui.value.view?.tracks?.firstOrNull { it.id == c.trackId } }
        val captions = track?.captions
        change(t(R.string.common_text)) {
            // A clip on a caption lane also carries the lane's caption look; without a clip a new
            // text clip is added at the playhead.
            saveTextClip(clip, track, captions, content, fontSize, color, fontWeight)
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
            val file = withContext(Dispatchers.IO) { coverFile(uri) }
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

    /** Adds a shape clip at the playhead and selects the created clip. */
    fun addSticker(card: ShapeCard, name: String) {
        change(t(R.string.phoneEditor_sticker)) {
            val res = apply(Commands.addShapeClip(_ui.value.position, card.style, name))
            // Also writes the new id straight into the UI state, apart from the result the block
            // returns.
            res.createdId?.let { id -> _ui.update { it.copy(selected = id) } }
            res
        }
    }

    fun import_(uris: List<Uri>, audio: Boolean) {
        // An empty pick imports nothing.
        if (uris.isEmpty()) return
        change(t(R.string.mediaPane_import)) { importClips(uris, audio) }
    }

    fun importOverlay(uris: List<Uri>) {
        if (uris.isEmpty()) return
        change(t(R.string.phoneEditor_overlay)) { importOverlayClips(uris) }
    }

    /*
     * Imported captions are copied from a content URI into the app's media
     * folder, handed to the engine by absolute path, then deleted. Export saves first; close saves
     * through the engine's close. Close writes a metadata card and thumbnail, shuts the preview down
     * on the IO dispatcher, and calls back. The closed flag stops later background saves, and
     * whichever of close or onCleared takes the preview reference first nulls it for the other.
     */

    /**
     * The temporary copy is deleted in finally, so it goes whether or not the engine import
     * throws; position and size are passed as fixed values.
     */
    fun importSubtitles(uri: Uri) = change(t(R.string.captions_captions)) {
        val file = withContext(Dispatchers.IO) { importSubtitlesFile(uri) }
        try {
            api.captionsImport(path, file.absolutePath, "bottom", "medium")
        } finally {
            file.delete()
        }
    }

    /** Copy a content URI into the app's media folder, so the engine can read it as a plain file. */
    internal fun copyIn(uri: Uri): File {
        val resolver = getApplication<Application>().contentResolver
        // Kept when the query returns null, finds no row or yields a null display name.
        var name = "picked-${System.currentTimeMillis()}"
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) name = cursor.getString(0) ?: name
            }
        // The millisecond prefix keeps repeated picks of the same name apart, and slashes are
        // replaced so the name cannot add folders under mediaDir.
        val file = File(app.mediaDir, "${System.currentTimeMillis()}-${name.replace('/', '_')}")
        val input = resolver.openInputStream(uri)
            ?: throw IOException("The provider would not open $uri")
        // Copies with a 1 MiB buffer (1 shl 20); both streams are closed even if the copy throws.
        input.use { source -> FileOutputStream(file).use { target -> source.copyTo(target, 1 shl 20) } }
        return file
    }

    fun export(choice: ExportChoice) {
        // Nothing is exported until a view snapshot exists.
        val view = _ui.value.view ?: return
        pause()
        viewModelScope.launch {
            try {
                // A failed save is only logged, so the export still starts from whatever the
                // engine last saved.
                api.save(path)
            } catch (error: Exception) {
                Log.w(TAG, "save before export failed", error)
            }
            // A blank project name becomes "Concat"; a failure result is shown as a message, with
            // a stock text when it has no message.
            view.name.ifBlank { "Concat" }.let { name ->
                exports.start(path, name, view.width, view.height, choice).onFailure {
                    say(it.message ?: t(R.string.phoneEditor_exportNotStarted))
                }
            }
        }
    }

    /** Save the project in the background. */
    fun save() {
        if (closed) return
        // Launched on app.scope rather than viewModelScope, so a save started just before the view
        // model is cleared is not cancelled with it.
        app.scope.launch {
            try {
                api.save(path)
            } catch (error: Exception) {
                Log.w(TAG, "save failed", error)
            }
        }
    }

    /** Write the card, shut the preview down, close the project with a save, then run [done]; later calls run [done] at once. */
    fun close(done: () -> Unit) {
        if (closed) {
            done()
            return
        }
        // Set before launching, so a second close in the meantime runs done at once instead of
        // saving again.
        closed = true
        // Taking and nulling the reference here leaves onCleared with null, so it does not close
        // the same player again.
        val running = preview
        preview = null
        viewModelScope.launch {
            // The player is released and the card written before the project closes, and done
            // runs only after it.
            closeAndNotify(done, running, this@EditorViewModel)
        }
    }

    /** Write the project's metadata card and thumbnail into its folder. */
    internal suspend fun writeCard() {
        val view = _ui.value.view ?: return
        val folder = File(path)
        try {
            File(folder, CARD).writeText(
                JSONObject()
                    .put("duration", view.duration)
                    .put("clips", view.clips.size)
                    .put("savedAt", System.currentTimeMillis())
                    .toString(),
            )
        } catch (error: Exception) {
            Log.w(TAG, "no card for $path", error)
        }
        // With no clips, any old thumbnail is removed and no cover is rendered; the card is still
        // written.
        if (view.clips.isEmpty()) {
            File(folder, THUMBNAIL).delete()
            return
        }
        // Portrait or square gets width 270, landscape 480, and the height keeps the aspect ratio:
        // 1920x1080 gives 480x270, and 1080x1920 gives 270x480.
        val thumbWidth = if (view.height >= view.width) 270 else 480
        // coerceAtLeast(1) prevents division by a zero width.
        val thumbHeight = (thumbWidth.toDouble() * view.height / view.width.coerceAtLeast(1)).toInt()
        try {
            api.projectCover(path, File(folder, THUMBNAIL).absolutePath, thumbWidth, thumbHeight)
        } catch (error: Exception) {
            Log.w(TAG, "no thumbnail for $path: ${error.message}")
        }
    }

    override fun onCleared() {
        val running = preview
        preview = null
        // The release is launched on app.scope with IO, since viewModelScope is cancelled by the
        // time onCleared runs.
        running?.let { bridge -> app.scope.launch(Dispatchers.IO) { releaseBridge(bridge) } }
    }

    private fun t(id: Int, vararg args: Any): String =
        getApplication<Application>().getString(id, *args)

    fun dismissMessage() = _ui.update { it.copy(message = null) }

    private fun say(message: String) = _ui.update { it.copy(message = message) }

    /**
     * Null when there is no view; otherwise whatever view.clip returns for the current selection.
     */
    private fun selectedClip() = _ui.value.view?.let { it.clip(_ui.value.selected) }

    companion object {
        const val CARD = ".concat-card.json"
        internal const val COVER_SIDE = 160
        private const val MODE = "vulkan"
        private const val TAG = "concat-editor"
        const val THUMBNAIL = ".concat-thumb.png"
    }
}
