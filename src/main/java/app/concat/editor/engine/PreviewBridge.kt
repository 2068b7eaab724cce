/*
 * The contract the editor drives a preview through, with the surface, playback and position in
 * seconds.
 */
package app.concat.editor.engine

import android.view.Surface

/** The running preview and the surface it draws on; the real one is [NativePreview]. */
interface PreviewBridge {
    /**
     * mode is a plain string; NativePreview passes it to the engine unchanged.
     */
    fun attachSurface(surface: Surface, width: Int, height: Int, mode: String)
    fun detachSurface()
    fun refresh()
    fun play(); fun pause(); fun seek(seconds: Double); fun position(): Double
    fun duration(): Double; fun isPlaying(): Boolean
    /** Whether the engine has fallen back at some point; false unless the bridge can tell. */
    fun slower(): Boolean = false
    fun release()
}
