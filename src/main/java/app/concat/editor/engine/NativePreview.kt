/*
 * Adapts the uniffi Preview to PreviewBridge. Attaching turns the Android Surface into a native
 * window handle through ConcatNative and passes it, with the size and mode, as unsigned values.
 * Every other call goes straight through. Only attach and refresh catch and log exceptions;
 * failures elsewhere reach the caller.
 */
package app.concat.editor.engine

import android.util.Log
import android.view.Surface

import app.concat.editor.ConcatNative

import uniffi.concat_mobile.Preview

/** The real bridge, over uniffi's [Preview]. */
internal class NativePreview(private val preview: Preview) : PreviewBridge {

    override fun attachSurface(surface: Surface, width: Int, height: Int, mode: String) {
        val window = ConcatNative.windowFromSurface(surface)
        // A zero handle means no native window was obtained, so the attach is skipped without any
        // log.
        if (window == 0L) return
        try {
            Log.i("concat-preview", "attached ${width}x${height}: ${preview.attachSurface(window.toULong(), width.toUInt(), height.toUInt(), mode)}")
        } catch (e: Exception) {
            Log.e("concat-preview", "the surface would not attach", e)
        }
    }

    override fun detachSurface() = preview.detachSurface()
    override fun refresh() { try { preview.refresh() } catch (e: Exception) { Log.e("concat-preview", "refresh failed", e) } }
    override fun play() = preview.play()
    override fun pause() = preview.pause()
    override fun seek(seconds: Double) = preview.seek(seconds)
    override fun position() = preview.position()
    override fun duration() = preview.duration()
    override fun isPlaying() = preview.isPlaying()
    // True once the engine has counted any fallback.
    override fun slower() = preview.stats().fallbacks > 0uL

    /**
     * Detaches before closing, so release should be the bridge's last call.
     */
    override fun release() {
        preview.detachSurface()
        preview.close()
    }
}
