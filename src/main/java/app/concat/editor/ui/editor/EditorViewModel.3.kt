/*
 * Turns editor actions on clips into command objects and applies them through change(), under a
 * label built from a string resource. Adding a package either replaces or inserts a transition
 * clip, or appends a fresh effect to the selected clip's audio filters or video effects chain.
 * Link edits are streamed as live previews, while link removals rebuild the chain and replace it
 * in full. The `_ui` state supplies the current view, position and selection, and is updated
 * whenever a new clip is created.
 */
package app.concat.editor.ui.editor

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.concat.editor.R
import app.concat.editor.api.AppliedEffect
import app.concat.editor.api.ClipKind
import app.concat.editor.api.Commands
import app.concat.editor.api.ConcatApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class EditorViewModel(
    application: Application,
    private val api: ConcatApi,
    val path: String,
) : AndroidViewModel(application) {
    /**
     * Holds the current view, playhead position and selected clip id; the methods below read
     * `.value` and write with `update`.
     */
    private val _ui = MutableStateFlow(EditorUi())
    private val ui: StateFlow<EditorUi> = _ui.asStateFlow()

    // Chains sent here are previewed live without going through change().
    private val liveChains = Channel<Triple<String, String, List<JSONObject>>>(Channel.CONFLATED)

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
                                Commands.removeClips(listOf(sel.id), rippleDelete = false),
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
                        _ui.update { it.copy(selectedClipId = id) }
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
                    _ui.update { it.copy(selectedClipId = id) }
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

    companion object
}
