/*
 * Reads position, playing and slower from the bridge in that order, as three separate calls, into
 * one triple.
 */
package app.concat.editor.ui.editor

import app.concat.editor.engine.PreviewBridge

/** Snapshot of the preview's position, playing state and slow-playback flag. */
internal class PreviewStateReader(private val bridge: PreviewBridge) {
    fun read(): Triple<Double, Boolean, Boolean> =
        Triple(bridge.position(), bridge.isPlaying(), bridge.slower())
}
