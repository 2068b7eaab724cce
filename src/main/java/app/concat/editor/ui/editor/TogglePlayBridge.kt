/*
 * Toggles play or pause on the preview bridge from the view model, then copies the bridge's own
 * playing flag into the UI state.
 */
package app.concat.editor.ui.editor

import app.concat.editor.engine.PreviewBridge
import kotlinx.coroutines.flow.update

/**
 * Flips play/pause on [PreviewBridge] and reflects the new state
 * into the UI.
 */
internal fun EditorViewModel.togglePlayBridge(shown: PreviewBridge) {
    if (shown.isPlaying()) shown.pause() else shown.play()
    // The flag is read back after the call instead of being negated, so the UI follows what the
    // bridge reports.
    _ui.update { it.copy(playing = shown.isPlaying()) }
}
