/*
 * Keeps a logical playback clock over a timeline snapshot and, while a surface is attached,
 * repaints it about every 33 ms on its own thread using FakeFrame. Position is derived rather than
 * ticked: it is anchor plus the time elapsed since anchorAt while playing. The fields are volatile
 * because the painter thread reads them while callers change them.
 */
package app.concat.editor.engine

import android.os.SystemClock
import android.view.Surface
import org.json.JSONObject
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min

/**
 * The placeholder engine's preview: logical clock + a paint thread onto the
 * attached surface (FakeFrame).
 */
internal class FakePreview(
    private val bridge: FakeEngineBridge,
    private val path: String
) : PreviewBridge {
    @Volatile private var view: JSONObject? = bridge.snapshot(path)
    @Volatile private var playing = false
    /**
     * Position in seconds at anchorAt; while paused it is the position itself.
     */
    @Volatile private var anchor = 0.0
    @Volatile private var anchorAt = 0L
    @Volatile private var surface: Surface? = null
    private var painter: Thread? = null

    override fun attachSurface(surface: Surface, width: Int, height: Int, mode: String) {
        detachSurface()
        this.surface = surface
        painter = thread(name = "fake-preview") {
            // The check is by identity, so the loop ends as soon as surface is replaced or
            // cleared.
            while (this.surface === surface) {
                paint(surface)
                Thread.sleep(33) // ~30 fps
            }
        }
    }

    override fun detachSurface() {
        surface = null
        // Waits up to 500 ms for the painter to notice and exit.
        painter?.join(500)
        painter = null
    }

    override fun refresh() {
        view = bridge.snapshot(path)
        // Clamps the position when the new snapshot is shorter.
        if (position() > duration()) seek(duration())
    }

    override fun play() {
        // Pressing play at the end restarts from the top.
        anchor = if (position() >= duration() - 0.01) 0.0 else position()
        anchorAt = SystemClock.elapsedRealtimeNanos()
        // A timeline with zero duration never starts playing.
        playing = duration() > 0
    }

    override fun pause() {
        anchor = position()
        playing = false
    }

    override fun seek(seconds: Double) {
        anchor = seconds.coerceIn(0.0, max(0.0, duration()))
        anchorAt = SystemClock.elapsedRealtimeNanos()
    }

    override fun position(): Double {
        if (!playing) return anchor
        val pos = anchor + (SystemClock.elapsedRealtimeNanos() - anchorAt) / 1e9
        // Reaching the end stops playback and pins the anchor there, so later calls return the
        // duration.
        if (pos >= duration()) {
            playing = false
            anchor = duration()
        }
        return min(pos, duration())
    }

    override fun duration(): Double {
        // Duration is the latest clip end in the first timeline, or 0 when there is none.
        val timeline = view?.optJSONObject("project")
            ?.optJSONArray("timelines")?.optJSONObject(0) ?: return 0.0
        return (timeline.optJSONArray("clips")?.objectsList() ?: emptyList())
            .maxOfOrNull { it.optDouble("start") + it.optDouble("duration") } ?: 0.0
    }

    override fun isPlaying(): Boolean = playing && position() < duration()

    override fun release() = detachSurface()

    private fun paint(surface: Surface) {
        // A surface that cannot be locked just skips this frame.
        val canvas = try {
            surface.lockCanvas(null)
        } catch (_: Exception) {
            null
        } ?: return
        try {
            FakeFrame.paint(canvas, view, position(), true)
        } finally {
            // Posting in finally means a failed paint never leaves the canvas locked.
            try {
                surface.unlockCanvasAndPost(canvas)
            } catch (_: Exception) {
            }
        }
    }
}
