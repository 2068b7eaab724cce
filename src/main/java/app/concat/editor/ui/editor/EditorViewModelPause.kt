/*
 * Pauses playback on the given bridge, then marks the UI state as not playing.
 */
package app.concat.editor.ui.editor

import app.concat.editor.engine.PreviewBridge
import kotlinx.coroutines.flow.update

internal fun EditorViewModel.pause(shown: PreviewBridge) {
  shown.pause()
  _ui.update { it.copy(playing = false) }
}
