/*
 * Draws one still of a project view at time `at` onto a Canvas, with no native core involved. It
 * reads the first timeline of `view` and fits its video aspect ratio inside the canvas with
 * centred bars. It fills that frame with the background, then draws every clip active at `at` in
 * track order, as a gradient box or as text. Two shared Paint objects are reused on every call, so
 * `paint` is synchronized and resets shader, alpha and shadow after use. A null or malformed view
 * still yields a dark canvas with a black frame.
 */
package app.concat.editor.engine

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import org.json.JSONObject

/**
 * A deterministic placeholder frame: gradient boxes for clips and white text over the
 * timeline's background colour, aspect-fit to the surface. Pure function of (view, at).
 */
object FakeFrame {
    /**
     * Shared paint for the background and the clip boxes; a set shader overrides its colour, so
     * the shader must be null whenever a flat colour is wanted.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    /**
     * Synchronized because both paints are object-level state changed on every call, and separate
     * painter threads would otherwise mix each other's sizes and colours.
     */
    @Synchronized
    fun paint(canvas: Canvas, view: JSONObject?, at: Double, showClock: Boolean) {
        val w = canvas.width.toFloat()
        val h = canvas.height.toFloat()
        canvas.drawColor(Color.rgb(14, 14, 16))

        val timeline = view?.optJSONObject("project")
            ?.optJSONArray("timelines")?.optJSONObject(0)
        val video = timeline?.optJSONObject("video")
        // A missing width or height falls back to 1080x1920, a ratio of 0.5625.
        val canvasAr = (video?.optDouble("width", 1080.0) ?: 1080.0) /
            (video?.optDouble("height", 1920.0) ?: 1920.0)

        // Aspect-fit canvas rect; the backdrop is the timeline's background
        // (blur/color).
        val frame = if (w / h > canvasAr) {
            // The surface is wider than the project, so the frame takes the full height and is
            // centred horizontally; a 1000x1000 canvas at 0.5625 gets fw 562.5, spanning x 218.75
            // to 781.25.
            val fw = (h * canvasAr).toFloat()
            RectF((w - fw) / 2, 0f, (w + fw) / 2, h)
        } else {
            val fh = (w / canvasAr).toFloat()
            RectF(0f, (h - fh) / 2, w, (h + fh) / 2)
        }
        val background = timeline?.optJSONObject("background")
        // Clears any shader left from the last clip box so the background colour below actually
        // shows.
        fill.shader = null
        fill.color = when (background?.optString("kind")) {
            "color" -> try {
                Color.parseColor(background.optString("color"))
            } catch (_: Exception) {
                Color.BLACK
            }
            "blur" -> Color.rgb(40, 44, 52) // a cheap stand-in for the blurred backdrop
            else -> Color.BLACK
        }
        canvas.drawRect(frame, fill)

        val clips = timeline?.optJSONArray("clips")?.objectsList() ?: emptyList()
        // A clip is active on the half-open interval [start, start + duration), so a clip ending
        // at 3.0 is already gone at exactly 3.0.
        val active = clips.filter {
            val start = it.optDouble("start")
            at >= start && at < start + it.optDouble("duration")
        }
        val trackOrder = (timeline?.optJSONArray("tracks")?.objectsList() ?: emptyList())
            .map { it.optString("id") }

        canvas.save()
        // Limits clip drawing to the frame so scaled or offset clips never spill into the bars.
        canvas.clipRect(frame)
        // Clips on later tracks are drawn later and so land on top; a trackId matching no track
        // gets index -1 and goes underneath.
        for (clip in active.sortedBy { trackOrder.indexOf(it.optString("trackId")) }) {
            val kind = clip.optString("kind")
            if (kind != "video" && kind != "image" && kind != "text") continue
            val scale = clip.optDouble("scale", 1.0).toFloat()
            // Offsets are fractions of the frame size: offsetX 0.25 on a 562.5-wide frame moves
            // the centre about 140.6 px right.
            val cx = frame.centerX() + clip.optDouble("offsetX", 0.0).toFloat() * frame.width()
            val cy = frame.centerY() + clip.optDouble("offsetY", 0.0).toFloat() * frame.height()
            // Opacity 0.5 gives 127; clamping keeps out-of-range values from wrapping.
            val alpha = (clip.optDouble("opacity", 1.0) * 255).toInt().coerceIn(0, 255)

            // Per-clip save so the rotation about the clip centre does not carry over to the next
            // clip.
            canvas.save()
            canvas.rotate(clip.optDouble("rotation", 0.0).toFloat(), cx, cy)
            if (kind == "text") {
                val style = clip.optJSONObject("text") ?: JSONObject()
                // The default 0.09 on a 1000 px frame at scale 1 gives 90 px; the size never drops
                // below 4 px.
                text.textSize = (style.optDouble("fontSize", 0.09) * frame.height() * scale)
                    .toFloat().coerceAtLeast(4f)
                text.typeface = if (style.optDouble("fontWeight", 700.0) >= 600)
                    Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                text.color = try {
                    Color.parseColor(style.optString("color", "#ffffff"))
                } catch (_: Exception) {
                    Color.WHITE
                }
                // Must follow the colour, because setting the colour also replaces the paint's
                // alpha.
                text.alpha = alpha
                // Soft drop shadow behind the text.
                text.setShadowLayer(text.textSize * 0.08f, 0f, text.textSize * 0.04f, Color.argb(160, 0, 0, 0))
                val lines = style.optString("content").lines()
                val lineGap = text.textSize * 1.2f
                // Centres the block of lines on cy: with three lines the first baseline sits one
                // lineGap above cy, moved down by 0.35 of the text size.
                var baseline = cy - (lines.size - 1) * lineGap / 2f + text.textSize * 0.35f
                for (line in lines) {
                    canvas.drawText(line, cx, baseline, text)
                    baseline += lineGap
                }
                // Cleared so the shared text paint carries no shadow into clip labels or the
                // clock.
                text.clearShadowLayer()
            } else {
                // Video/image: a gradient box coloured from the media id, labelled
                // with the clip name.
                val hue = (clip.optString("mediaId").hashCode() and 0xff) * 360f / 256f
                val w = frame.width() * scale
                val h = frame.height() * scale
                val r = RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2)
                fill.shader = LinearGradient(
                    r.left, r.top, r.right, r.bottom,
                    Color.HSVToColor(floatArrayOf(hue, 0.55f, 0.6f)),
                    Color.HSVToColor(floatArrayOf((hue + 50f) % 360f, 0.6f, 0.28f)),
                    Shader.TileMode.CLAMP
                )
                fill.alpha = alpha
                canvas.drawRect(r, fill)
                // Shader and alpha are reset together so the next box or background starts opaque
                // and flat.
                fill.shader = null
                fill.alpha = 255
                // The label ignores clip opacity: its translucency is fixed, and its baseline sits
                // two text sizes above the box's bottom edge.
                text.textSize = frame.height() * 0.028f
                text.color = Color.argb(150, 255, 255, 255)
                text.typeface = Typeface.DEFAULT
                canvas.drawText(clip.optString("name"), cx, r.bottom - text.textSize * 2f, text)
            }
            canvas.restore()
        }
        canvas.restore()

        if (showClock) {
            text.textSize = frame.height() * 0.022f
            text.color = Color.argb(120, 255, 255, 255)
            text.typeface = Typeface.DEFAULT
            canvas.drawText(
                String.format("in-memory engine  %.2f s", at),
                frame.centerX(), frame.top + text.textSize * 2, text
            )
        }
    }
}
