/*
 * Produces deterministic preview data without reading media: a PNG filmstrip coloured from the
 * file name and from each cell's timestamp, and a waveform min/max envelope seeded from the file
 * path's hash. Both results are JSONObjects, and the strip arrives as base64 text. `filmstrip`
 * reuses two shared Paint objects and is therefore synchronized, while `peaks` keeps all of its
 * state local.
 */
package app.concat.editor.engine

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.util.Base64
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Random
import kotlin.math.abs
import kotlin.math.sin

object FakePictures {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(210, 255, 255, 255)
        typeface = Typeface.DEFAULT_BOLD
    }

    /** `{ width, height, png }` — a deterministic PNG montage for the requested window. */
    @Synchronized
    fun filmstrip(request: JSONObject): JSONObject {
        // getString throws JSONException when file is absent, so such a request fails.
        val file = request.getString("file")
        // Clamping bounds the bitmap to at most 60 cells of 240x240.
        val count = request.optInt("count", 8).coerceIn(1, 60)
        val height = request.optInt("height", 96).coerceIn(16, 240)
        // A NaN `from` becomes 0, and a NaN `to` becomes from + 5 seconds.
        val from = request.optDouble("from", 0.0).takeUnless { it.isNaN() } ?: 0.0
        val to = request.optDouble("to", from + 5.0).takeUnless { it.isNaN() } ?: (from + 5.0)
        val cellW = height // square cells, like thumbnails
        val bitmap = Bitmap.createBitmap(cellW * count, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The base hue depends only on the file's name, not its directory.
        val hue = (File(file).name.hashCode() and 0xff) * 360f / 256f
        for (i in 0 until count) {
            // Samples each cell's midpoint: from 0 to 5 with 8 cells gives 0.625 s per cell, so
            // cell 0 shows 0.3125 s.
            val ts = from + (i + 0.5) * (to - from) / count
            // Each cell's hue drifts with its timestamp, so a strip visibly
            // tracks the timeline (scrub/trim).
            val h = (hue + (ts.toFloat() * 9f)) % 360f
            paint.shader = LinearGradient(
                (i * cellW).toFloat(), 0f, ((i + 1) * cellW).toFloat(), height.toFloat(),
                Color.HSVToColor(floatArrayOf(h, 0.55f, 0.75f)),
                Color.HSVToColor(floatArrayOf((h + 40f) % 360f, 0.7f, 0.32f)),
                Shader.TileMode.CLAMP
            )
            canvas.drawRect(
                (i * cellW).toFloat(), 0f, ((i + 1) * cellW).toFloat(), height.toFloat(), paint
            )
            // Cleared so the overlays that follow draw in flat colour.
            paint.shader = null
            // dark "horizon" band + a sun dot that moves with the timestamp
            paint.color = Color.argb(60, 0, 0, 0)
            canvas.drawRect(
                (i * cellW).toFloat(), height * 0.68f,
                ((i + 1) * cellW).toFloat(), height.toFloat(), paint
            )
            paint.color = Color.argb(110, 255, 255, 255)
            // The fractional part of ts x 0.13 places the dot between 30% and 70% of the cell
            // width.
            val sunX = i * cellW + (ts.toFloat() * 0.13f % 1f).let { 0.3f + it * 0.4f } * cellW
            canvas.drawCircle(sunX, height * 0.36f, height * 0.1f, paint)
            paint.color = Color.argb(80, 0, 0, 0)
            // A 1 px dark line on each cell's right edge separates neighbouring cells.
            canvas.drawRect(
                ((i + 1) * cellW - 1).toFloat(), 0f, ((i + 1) * cellW).toFloat(), height.toFloat(), paint
            )
            label.textSize = height * 0.16f
            // The label is ts times 30, truncated, so 0.3125 s shows 9.
            canvas.drawText(
                (ts * 30).toInt().toString(),
                i * cellW + height * 0.08f, height * 0.92f, label
            )
        }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        val png = out.toByteArray()
        return JSONObject()
            .put("width", bitmap.width)
            .put("height", bitmap.height)
            .put("png", Base64.encodeToString(png, Base64.NO_WRAP))
    }

    /** `{ min: [..], max: [..], perSecond }` — a deterministic, plausible envelope. */
    fun peaks(request: JSONObject, duration: Double): JSONObject {
        val perSecond = request.optDouble("perSecond", 20.0)
            .let { if (it.isNaN() || it <= 0.0) 20.0 else it }
        // There is always at least one sample, even for a zero or negative duration; 2.5 s at 20
        // per second gives 50.
        val count = maxOf(1, (duration * perSecond).toInt())
        val seed = request.getString("file").hashCode()
        // Seeding from the path's hash makes repeated calls with the same file, duration and rate
        // return identical arrays.
        val rnd = Random(seed.toLong())
        val min = JSONArray()
        val max = JSONArray()
        for (i in 0 until count) {
            val t = i / perSecond
            // seed % 7 keeps the sign of the hash, so the phase offset ranges from -6 to 6.
            val envelope = 0.5 + 0.5 * sin(t * 1.7 + (seed % 7)) // amplitude wander
            val beat = abs(sin(t * Math.PI * 2)) * 0.4 + 0.6 // "phrasing"
            // Before clamping, the upper peak ranges from 0.12 to 0.87; the two nextDouble calls
            // per sample must stay in this order to reproduce the same output.
            val hi = (0.12 + 0.75 * envelope * beat * (0.7 + 0.3 * rnd.nextDouble())).coerceIn(0.0, 1.0)
            // The lower peak mirrors the upper one below zero, at 85 to 95 percent of its size.
            val lo = -hi * (0.85 + 0.1 * rnd.nextDouble())
            min.put(lo)
            max.put(hi)
        }
        return JSONObject().put("min", min).put("max", max).put("perSecond", perSecond)
    }
}
