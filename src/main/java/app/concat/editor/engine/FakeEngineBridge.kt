/*
 * Answers the whole engine protocol in memory, for when the native engine cannot be linked. A
 * project is a folder holding project.json; the open ones live in a map with their undo and redo
 * stacks, and recents.json under the engine's own folder orders project.list, newest first. A
 * published project document is never changed in place: every edit works on a copy and swaps it
 * in, so views and snapshots handed out stay as they were. Calls that touch projects run under
 * one lock. Jobs answer their id at once and report from their own thread after a short pause, so
 * their events come after the reply; a cancel ends them with <ns>.failed and code "cancelled".
 */
package app.concat.editor.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/** The objects in this array, skipping entries that are not objects. */
internal fun JSONArray.objectsList(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/** The in-memory engine: the same JSON protocol as the native one, with FakeFrame pictures. */
class FakeEngineBridge(context: Context) : EngineBridge {
    override val isFake = true

    private val flow = MutableSharedFlow<String>(
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val events: SharedFlow<String> = flow

    private val docs = File(context.filesDir, "app.concat.editor").apply { mkdirs() }
    private val templates = File(docs, "templates")
    private val models = File(docs, "models")
    private val recentsFile = File(docs, "recents.json")
    private val recents = runCatching { JSONArray(recentsFile.readText()).objectsList() }
        .getOrDefault(emptyList()).toMutableList()
    private val open = HashMap<String, Project>()
    /** Running jobs by id; true once a cancel arrived. */
    private val jobs = ConcurrentHashMap<String, Boolean>()
    private val counter = AtomicInteger()
    private val measure = Paint()

    private class Project(val path: String, var doc: JSONObject) {
        val undo = ArrayDeque<JSONObject>()
        val redo = ArrayDeque<JSONObject>()
    }

    /** A refusal, answered as `{"error": {code, message}}`. */
    private class Refused(val code: String, message: String) : Exception(message)

    private class Cancelled : Exception("cancelled")

    override fun call(request: String): String {
        val r = JSONObject(request)
        return try {
            JSONObject().put("result", answer(r.getString("method"), r))
        } catch (e: Exception) {
            val code = if (e is Refused) e.code else "failed"
            JSONObject().put("error", JSONObject().put("code", code).put("message", e.message ?: e.javaClass.simpleName))
        }.toString()
    }

    override fun preview(projectPath: String): PreviewBridge = FakePreview(this, projectPath)

    /** The current view of the project at [path], or null when there is none (FakePreview). */
    @Synchronized
    internal fun snapshot(path: String): JSONObject? = runCatching { view(project(path)) }.getOrNull()

    /** The methods that need no project answer outside the lock. */
    private fun answer(method: String, r: JSONObject): Any = when (method) {
        "version" -> JSONObject().put("apiVersion", "1").put("concat", "in-memory").put("capabilities", JSONArray())
        "media.filmstrip" -> FakePictures.filmstrip(r)
        "media.peaks" -> FakePictures.peaks(r, describe(File(r.getString("file"))).optDouble("duration", 0.0))
        "catalogue.list" -> FakeCatalogue.list(r.maybe("kind"))
        "shapes.list" -> JSONArray(SHAPES.map {
            JSONObject().put("id", it).put("style", JSONObject().put("shape", it).put("color", "#ffffff"))
        })
        "captions.styles" -> JSONArray(CAPTION_STYLES.map {
            JSONObject().put("id", "concat.$it").put("name", it.replaceFirstChar(Char::uppercase)).put("nameKey", "captionStyle.$it")
        })
        "models.list" -> modelList()
        "models.download" -> {
            val id = r.getString("id")
            val size = listOf("transcribers", "speech").flatMap { modelList().getJSONArray(it).objectsList() }
                .firstOrNull { it.getString("id") == id }?.getLong("sizeBytes") ?: throw Refused("notFound", "no model $id")
            job("models", "id" to id) {
                for (i in 1..10) {
                    say("progress", "received" to size * i / 10, "total" to size, "unpacking" to (i == 10))
                    Thread.sleep(STEP)
                }
                File(models, id).apply { parentFile?.mkdirs() }.writeText(id)
                say("done")
            }
        }
        "models.delete" -> {
            if (!File(models, r.getString("id")).delete()) throw Refused("notFound", "this model is not downloaded")
            JSONObject()
        }
        "speech.speak" -> {
            val words = r.getString("text").split(Regex("\\s+")).count { it.isNotBlank() }
            val seconds = words * 0.4 / r.optDouble("speed", 1.0)
            job("speech") {
                for (i in 1..4) {
                    say("progress", "stage" to "speaking", "fraction" to i / 4.0)
                    Thread.sleep(STEP)
                }
                val file = File(r.getString("path"), "$id.wav")
                wav(file, seconds)
                say("done", "file" to file.path)
            }
        }
        "export.cancel", "captions.cancel", "speech.cancel", "reverse.cancel" -> {
            jobs.replace(r.getString("job"), true)
            JSONObject()
        }
        else -> synchronized(this) { projectCall(method, r) }
    }

    private fun projectCall(method: String, r: JSONObject): Any {
        if (method == "project.list") return JSONArray(recents.mapNotNull { entry ->
            val path = entry.getString("path")
            if (!File(path, FILE).isFile) return@mapNotNull null
            val doc = open[path]?.doc ?: read(File(path))
            JSONObject(doc.video().toString()).put("path", path).put("name", doc.optString("name"))
                .put("openedAt", entry.optLong("openedAt"))
        })
        if (method == "project.create") {
            val tracks = JSONArray().put(JSONObject().put("id", "t1").put("visible", true).put("muted", false))
            val timeline = JSONObject().put("id", "tl1").put("video", r.getJSONObject("video"))
                .put("tracks", tracks).put("clips", JSONArray())
            create(r.getString("location"), r.getString("name"), JSONObject().put("next", 2)
                .put("media", JSONArray()).put("activeTimelineId", "tl1").put("timelines", JSONArray().put(timeline)))
            return JSONObject()
        }
        if (method == "template.list") {
            return JSONArray((templates.listFiles() ?: emptyArray()).filter { File(it, FILE).isFile }.sorted().map(::card))
        }
        if (method == "template.instantiate") {
            val doc = read(File(r.getString("template")))
            for (fill in r.getJSONArray("fills").objectsList()) {
                val media = doc.media(fill.getString("mediaId"))
                val found = describe(File(fill.getString("file")))
                found.keys().forEach { media.put(it, found.get(it)) }
                doc.clips().filter { it.optString("mediaId") == media.getString("id") }.forEach { rebind(it, media) }
            }
            create(r.getString("location"), r.getString("name"), doc)
            return JSONObject()
        }
        if (method == "project.close") {
            open.remove(r.getString("path"))?.let { if (r.optBoolean("save")) write(it) }
            return JSONObject()
        }
        val p by lazy { project(r.getString("path")) }
        return when (method) {
            "project.open" -> view(p).also { touch(p.path) }
            "project.get" -> view(p)
            "project.save" -> {
                if (r.has("name")) p.doc = JSONObject(p.doc.toString()).put("name", r.getString("name"))
                write(p)
                JSONObject()
            }
            "project.setVideo" -> change(p) { it.timeline().put("video", r.getJSONObject("video")); null }
            "preview.frame" -> picture(r, File(r.getString("output"))) { FakeFrame.paint(it, view(p), r.getDouble("time"), false) }
            "project.cover" -> {
                val cover = p.doc.optJSONObject("cover")
                if (cover?.optString("kind") == "picture") {
                    val source = BitmapFactory.decodeFile(cover.getString("path"))
                        ?: throw Refused("failed", "the cover picture could not be read")
                    picture(r, File(r.getString("output"))) { it.drawBitmap(source, null, Rect(0, 0, it.width, it.height), null) }
                } else {
                    picture(r, File(r.getString("output"))) { FakeFrame.paint(it, view(p), cover?.optDouble("time", 0.0) ?: 0.0, false) }
                }
            }
            "edit.undo" -> {
                p.undo.removeLastOrNull()?.let { p.redo.addLast(p.doc); p.doc = it }
                view(p)
            }
            "edit.redo" -> {
                p.redo.removeLastOrNull()?.let { p.undo.addLast(p.doc); p.doc = it }
                view(p)
            }
            "edit.apply" -> change(p) { command(it, r.getJSONObject("command")) }
            "media.import" -> change(p) { mediaFor(it, File(r.getString("file"))).getString("id") }
            "clips.bounds" -> {
                val aspect = p.doc.video().optDouble("width", 1080.0) / p.doc.video().optDouble("height", 1920.0)
                JSONArray(p.doc.clips().filter { it.optString("kind") == "text" }.map { clip ->
                    val text = clip.optJSONObject("text") ?: JSONObject()
                    val size = text.optDouble("fontSize", 0.09)
                    val lines = text.optString("content").lines()
                    measure.textSize = (size * 1000).toFloat()
                    JSONObject().put("clipId", clip.getString("id"))
                        .put("width", lines.maxOf { measure.measureText(it) } / (1000 * aspect))
                        .put("height", lines.size * size * 1.2)
                })
            }
            "clips.freeze" -> change(p) { doc ->
                val clip = doc.clip(r.getString("clipId"))
                val time = r.getDouble("time")
                split(doc, clip, time) ?: throw Refused("outside", "the time is not inside the clip")
                shift(doc, clip.trackId(), time, r.optDouble("duration", 1.0))
                val frozen = JSONObject(clip.toString()).put("id", doc.newId("c")).put("start", time)
                    .put("duration", r.optDouble("duration", 1.0)).put("freeze", true)
                    .put("sourceStart", clip.optDouble("sourceStart") + clip.optDouble("duration") * clip.speed())
                doc.timeline().getJSONArray("clips").put(frozen)
                frozen.getString("id")
            }
            "clips.replace" -> change(p) { doc ->
                rebind(doc.clip(r.getString("clipId")), mediaFor(doc, File(r.getString("file"))))
                null
            }
            "clips.useReversed" -> change(p) { doc ->
                val clip = doc.clip(r.getString("clipId"))
                clip.put("mediaId", mediaFor(doc, File(r.getString("file"))).getString("id"))
                    .put("sourceStart", r.getDouble("sourceStart")).put("reversed", !clip.optBoolean("reversed"))
                    .put("duration", min(clip.optDouble("duration"), r.getDouble("covered")))
                null
            }
            "captions.place" -> change(p) { doc ->
                captions(doc, r.getJSONArray("segments").objectsList(), r.optString("style"), r.optString("placement"),
                    r.optString("size"), r.optJSONObject("layout"))
            }
            "captions.import" -> change(p) { doc ->
                val time = Regex("""(\d+):(\d+):(\d+)[,.](\d+)\s*-->\s*(\d+):(\d+):(\d+)[,.](\d+)""")
                val cues = File(r.getString("file")).readText().split(Regex("\\r?\\n\\s*\\r?\\n")).mapNotNull { block ->
                    val lines = block.trim().lines()
                    val at = lines.indexOfFirst { time.containsMatchIn(it) }
                    if (at < 0) return@mapNotNull null
                    val g = time.find(lines[at])!!.groupValues.drop(1).map { it.toDouble() }
                    val start = g[0] * 3600 + g[1] * 60 + g[2] + g[3] / 1000
                    start to JSONObject().put("start", start).put("end", g[4] * 3600 + g[5] * 60 + g[6] + g[7] / 1000)
                        .put("text", lines.drop(at + 1).joinToString("\n"))
                }.sortedWith(PairFirstComparator<Double>()).map { it.second }
                if (cues.isEmpty()) throw Refused("empty", "no captions in that file")
                captions(doc, cues, "concat.classic", r.optString("placement"), r.optString("size"), null)
            }
            "captions.transcribe" -> {
                val clip = p.doc.clip(r.getString("clipId"))
                val start = clip.optDouble("start")
                val end = start + clip.optDouble("duration")
                val name = clip.optString("name")
                val count = max(1, ceil((end - start) / LINE).toInt())
                job("captions") {
                    val segments = JSONArray()
                    for (i in 0 until count) {
                        val from = start + i * LINE
                        segments.put(JSONObject().put("start", from).put("end", min(end, from + LINE))
                            .put("text", String.format("%s at %.1f s", name, from)))
                        say("progress", "stage" to "listening", "fraction" to (i + 1.0) / count)
                        Thread.sleep(STEP)
                    }
                    say("done", "segments" to segments)
                }
            }
            "clips.reverse" -> {
                val clip = p.doc.clip(r.getString("clipId"))
                val file = p.doc.media(clip.optString("mediaId")).getString("path")
                job("reverse") {
                    for (i in 1..4) {
                        say("progress", "fraction" to i / 4.0)
                        Thread.sleep(STEP)
                    }
                    say("done", "clipId" to clip.getString("id"), "file" to file,
                        "sourceStart" to clip.optDouble("sourceStart"), "covered" to clip.optDouble("duration"))
                }
            }
            "export.run" -> {
                val view = view(p)
                val video = p.doc.video()
                val fps = r.optDouble("rateNum", video.optDouble("rateNum", 30.0)) /
                    r.optDouble("rateDen", video.optDouble("rateDen", 1.0)).coerceAtLeast(1.0)
                val total = max(1, ceil(p.doc.clips().maxOfOrNull { it.end() }?.times(fps) ?: 0.0).toInt())
                val width = r.getInt("width")
                val height = r.getInt("height")
                val output = File(r.getString("output"))
                job("export") {
                    // No video encoder here: the file holds the frames as JPEG pictures, one
                    // after another (a Motion-JPEG stream at the timeline's rate).
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    output.parentFile?.mkdirs()
                    try {
                        output.outputStream().buffered().use { out ->
                            for (frame in 0 until total) {
                                FakeFrame.paint(Canvas(bitmap), view, frame / fps, false)
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                                say("progress", "frame" to frame + 1L, "total" to total.toLong(), "stage" to "rendering")
                            }
                        }
                    } catch (e: Exception) {
                        output.delete()
                        throw e
                    }
                    say("done", "output" to output.path, "width" to width, "height" to height)
                }
            }
            "template.save" -> {
                val name = r.getString("name")
                val dir = unique(templates, name)
                dir.mkdirs()
                File(dir, FILE).writeText(JSONObject(p.doc.toString()).put("name", name).toString())
                val poster = JSONObject().put("width", 360).put("height", (360 * p.doc.video().optDouble("height", 1920.0) /
                    p.doc.video().optDouble("width", 1080.0)).toInt())
                picture(poster, File(dir, "poster.jpg")) { FakeFrame.paint(it, view(p), 0.5, false) }
                card(dir)
            }
            else -> throw Refused("unknown", "no method $method")
        }
    }

    /** One edit command applied to [doc]; answers the id of what it created, if anything. */
    private fun command(doc: JSONObject, c: JSONObject): String? = when (c.getString("op")) {
        // In order, on the one copy: the whole batch is one undo step and stands or falls together.
        "batch" -> c.getJSONArray("commands").objectsList().mapNotNull { command(doc, it) }.lastOrNull()
        "addClipsInSequence" -> sequence(doc, c.strings("mediaIds"), c.getDouble("start"), c.maybe("trackId"), c.optBoolean("ripple"))
        "addClip" -> sequence(doc, listOf(c.getString("mediaId")), c.getDouble("start"), c.getString("trackId"), c.optBoolean("ripple"))
        "addTextClip" -> {
            val style = c.getJSONObject("style")
            place(doc, item(doc, "text", style.optString("content").lines().first(), c.getDouble("start"),
                c.optDouble("duration", 3.0)).put("text", style), c.maybe("trackId") ?: addTrack(doc, false))
        }
        "addShapeClip" -> place(doc, item(doc, "shape", c.getString("name"), c.getDouble("start"), c.optDouble("duration", 3.0))
            .put("style", c.getJSONObject("style")), c.maybe("trackId") ?: addTrack(doc, false))
        "addTransitionClip" -> {
            val link = JSONObject().put("id", c.getString("transitionId")).put("params", JSONObject()).put("enabled", true)
            place(doc, item(doc, "transition", c.getString("name"), c.getDouble("start"), c.optDouble("duration", 1.0))
                .put("videoEffects", JSONArray().put(link)), c.maybe("trackId") ?: addTrack(doc, false))
        }
        "setCaptionLook" -> {
            val trackId = c.getString("trackId")
            val look = c.getJSONObject("look")
            doc.track(trackId).put("captions", look)
            // The lane's style reaches every line on it; each keeps its own words.
            look.optJSONObject("style")?.let { style ->
                doc.clips().filter { it.trackId() == trackId && it.optString("kind") == "text" }.forEach {
                    it.put("text", JSONObject(style.toString()).put("content", it.optJSONObject("text")?.optString("content") ?: ""))
                }
            }
            null
        }
        "setCover" -> {
            doc.put("cover", c.opt("cover") ?: JSONObject.NULL)
            null
        }
        "splitClips" -> c.strings("clipIds").mapNotNull { split(doc, doc.clip(it), c.getDouble("time")) }.lastOrNull()
        "duplicateClips" -> c.strings("clipIds").map { id ->
            val clip = doc.clip(id)
            // The copy goes right after the original; what follows on the track moves up.
            shift(doc, clip.trackId(), clip.end(), clip.optDouble("duration"))
            val copy = JSONObject(clip.toString()).put("id", doc.newId("c")).put("start", clip.end())
            doc.timeline().getJSONArray("clips").put(copy)
            copy.getString("id")
        }.lastOrNull()
        "removeClips" -> {
            // Latest first, so each ripple moves only what is still there.
            for (clip in c.strings("clipIds").map { doc.clip(it) }.sortedWith(StartDescendingComparator())) {
                doc.timeline().put("clips", JSONArray(doc.clips().filter { it !== clip }))
                if (c.optBoolean("ripple", true)) shift(doc, clip.trackId(), clip.end(), -clip.optDouble("duration"))
            }
            null
        }
        "setClipSpeed" -> {
            val clip = doc.clip(c.getString("clipId"))
            val end = clip.end()
            val speed = c.getDouble("speed")
            clip.put("duration", clip.optDouble("duration") * clip.speed() / speed).put("speed", speed)
            if (c.optBoolean("ripple")) shift(doc, clip.trackId(), end, clip.end() - end, clip) else fits(doc, clip)
            null
        }
        "trimClip" -> {
            trim(doc, doc.clip(c.getString("clipId")), c.getString("edge"), c.getDouble("delta"), c.optBoolean("ripple"))
            null
        }
        "updateClip" -> {
            val clip = doc.clip(c.getString("clipId"))
            val patch = c.getJSONObject("patch")
            patch.keys().forEach { clip.put(it, patch.get(it)) }
            null
        }
        "setClipTransform" -> {
            val clip = doc.clip(c.getString("clipId"))
            for (key in listOf("scale", "offsetX", "offsetY", "rotation")) clip.put(key, c.getDouble(key))
            null
        }
        "setClipKey", "clearClipKey" -> {
            val clip = doc.clip(c.getString("clipId"))
            val property = c.getString("property")
            val at = c.getDouble("at")
            val keys = (clip.optJSONArray("keys")?.objectsList() ?: emptyList())
                .filter { it.optString("property") != property || abs(it.optDouble("at") - at) > EPS }
            val added = if (c.getString("op") == "setClipKey")
                listOf(JSONObject().put("property", property).put("at", at).put("value", c.getDouble("value"))) else emptyList()
            clip.put("keys", JSONArray(keys + added))
            null
        }
        "setTimelineBackground" -> {
            doc.timeline().put("background", c.getJSONObject("background"))
            null
        }
        "moveClips" -> {
            move(doc, c.getJSONArray("moves").objectsList()) { it.getString("trackId") }
            null
        }
        "moveClipsToNewTrack" -> {
            val trackId = addTrack(doc, c.optBoolean("bottom"))
            move(doc, c.getJSONArray("moves").objectsList()) { trackId }
            trackId
        }
        "addTrack" -> addTrack(doc, c.optBoolean("bottom"))
        "setMediaPlaceholder" -> {
            doc.media(c.getString("mediaId")).put("placeholder", c.getBoolean("placeholder"))
            null
        }
        else -> throw Refused("unknown", "no command ${c.optString("op")}")
    }

    /**
     * Media clips one after another from [start]. Without a track, pictures go to the main track
     * (the first holding pictures, else the first empty one) and sound to a sound lane free over
     * that span, else to a new lane at the bottom. Ripple moves what starts at [start] up first.
     */
    private fun sequence(doc: JSONObject, mediaIds: List<String>, start: Double, trackId: String?, ripple: Boolean): String? {
        val media = mediaIds.map { doc.media(it) }
        val lengths = media.map { m -> m.optDouble("duration").takeUnless { it.isNaN() } ?: 3.0 }
        val end = start + lengths.sum()
        val tracks = doc.tracks()
        fun on(track: JSONObject) = doc.clips().filter { it.trackId() == track.getString("id") }
        val track = trackId ?: if (media.firstOrNull()?.optString("kind") == "audio") {
            tracks.firstOrNull { t -> on(t).isNotEmpty() && on(t).all { it.optString("kind") == "audio" } &&
                on(t).none { it.optDouble("start") < end - EPS && start < it.end() - EPS } }?.getString("id")
                ?: addTrack(doc, true)
        } else {
            (tracks.firstOrNull { t -> on(t).any { it.optString("kind") in PICTURES } } ?: tracks.firstOrNull { on(it).isEmpty() })
                ?.getString("id") ?: addTrack(doc, false)
        }
        if (ripple) shift(doc, track, start, end - start)
        var at = start
        return media.mapIndexed { i, m ->
            val clip = item(doc, m.getString("kind"), m.optString("name"), at, lengths[i]).put("mediaId", m.getString("id"))
            at += lengths[i]
            place(doc, clip, track)
        }.firstOrNull()
    }

    /**
     * Trims one edge by [delta], held as the timeline holds it: not past a neighbour on the track
     * (unless ripple moves it), not shorter than a frame at 60 fps, and for video and sound not past
     * either end of the source. Ripple moves what follows the clip's end with it.
     */
    private fun trim(doc: JSONObject, clip: JSONObject, edge: String, delta: Double, ripple: Boolean) {
        val others = doc.clips().filter { it.trackId() == clip.trackId() && it !== clip }
        val start = clip.optDouble("start")
        val end = clip.end()
        val duration = clip.optDouble("duration")
        val source = clip.optDouble("sourceStart")
        val media = clip.optString("kind") == "video" || clip.optString("kind") == "audio"
        if (edge == "start") {
            val prior = others.filter { it.end() <= start + EPS }.maxOfOrNull { it.end() } ?: 0.0
            val lowest = if (media) max(prior - start, -source / clip.speed()) else prior - start
            val d = delta.coerceAtMost(duration - MIN_LENGTH).coerceAtLeast(lowest)
            clip.put("start", start + d).put("duration", duration - d).put("sourceStart", source + d * clip.speed())
        } else {
            val next = if (ripple) Double.MAX_VALUE
            else (others.map { it.optDouble("start") }.filter { it >= end - EPS }.minOrNull() ?: Double.MAX_VALUE) - end
            val length = doc.getJSONArray("media").objectsList().firstOrNull { it.optString("id") == clip.optString("mediaId") }
                ?.optDouble("duration")?.takeIf { media && !it.isNaN() }
            val highest = min(next, length?.let { (it - source) / clip.speed() - duration } ?: Double.MAX_VALUE)
            val d = delta.coerceAtMost(max(0.0, highest)).coerceAtLeast(MIN_LENGTH - duration)
            clip.put("duration", duration + d)
            if (ripple) shift(doc, clip.trackId(), end, d, clip)
        }
    }

    /** Cuts [clip] at [time] when it lies inside; answers the right part's id. */
    private fun split(doc: JSONObject, clip: JSONObject, time: Double): String? {
        val start = clip.optDouble("start")
        if (time <= start + EPS || time >= clip.end() - EPS) return null
        val right = JSONObject(clip.toString()).put("id", doc.newId("c")).put("start", time).put("duration", clip.end() - time)
            .put("sourceStart", clip.optDouble("sourceStart") + (time - start) * clip.speed())
        clip.put("duration", time - start)
        doc.timeline().getJSONArray("clips").put(right)
        return right.getString("id")
    }

    private fun move(doc: JSONObject, moves: List<JSONObject>, trackOf: (JSONObject) -> String) {
        val moved = moves.map {
            doc.clip(it.getString("clipId")).put("start", max(0.0, it.getDouble("start")))
                .put("trackId", doc.track(trackOf(it)).getString("id"))
        }
        moved.forEach { fits(doc, it) }
    }

    /** A new lane: at the bottom (first), or on top (last). */
    private fun addTrack(doc: JSONObject, bottom: Boolean): String {
        val track = JSONObject().put("id", doc.newId("t")).put("visible", true).put("muted", false)
        doc.timeline().put("tracks", JSONArray(if (bottom) listOf(track) + doc.tracks() else doc.tracks() + track))
        return track.getString("id")
    }

    /** A caption lane on top: one text clip a segment, in the lane's style. */
    private fun captions(
        doc: JSONObject, segments: List<JSONObject>, style: String, placement: String, size: String, layout: JSONObject?,
    ): String {
        val font = JSONObject().put("content", "").put("color", "#ffffff").put("fontWeight", 700.0)
            .put("fontSize", when (size) { "small" -> 0.045; "large" -> 0.08; else -> 0.06 })
        val trackId = addTrack(doc, false)
        doc.track(trackId).put("captions", JSONObject().put("styleId", style).put("placement", placement).put("size", size)
            .put("layout", layout).put("style", font))
        for (s in segments) {
            val start = s.getDouble("start")
            place(doc, item(doc, "text", s.optString("text"), start, s.getDouble("end") - start)
                .put("text", JSONObject(font.toString()).put("content", s.optString("text")))
                .put("offsetY", when (placement) { "top" -> -0.35; "middle" -> 0.0; else -> 0.35 }), trackId)
        }
        return trackId
    }

    private fun item(doc: JSONObject, kind: String, name: String, start: Double, duration: Double): JSONObject =
        JSONObject().put("id", doc.newId("c")).put("kind", kind).put("name", name).put("start", start)
            .put("duration", duration).put("sourceStart", 0.0).put("speed", 1.0).put("volume", 1.0)

    /** Puts [clip] on [trackId]; answers its id. */
    private fun place(doc: JSONObject, clip: JSONObject, trackId: String): String {
        clip.put("trackId", doc.track(trackId).getString("id"))
        fits(doc, clip)
        doc.timeline().getJSONArray("clips").put(clip)
        return clip.getString("id")
    }

    /** Clips on one track never overlap. */
    private fun fits(doc: JSONObject, clip: JSONObject) {
        if (doc.clips().any {
                it !== clip && it.trackId() == clip.trackId() &&
                    it.optDouble("start") < clip.end() - EPS && clip.optDouble("start") < it.end() - EPS
            }) throw Refused("overlap", "that spot on the lane is taken")
    }

    /** Moves the clips of [trackId] that start at or after [from] by [by]. */
    private fun shift(doc: JSONObject, trackId: String, from: Double, by: Double, except: JSONObject? = null) {
        doc.clips().filter { it !== except && it.trackId() == trackId && it.optDouble("start") >= from - EPS }
            .forEach { it.put("start", it.optDouble("start") + by) }
    }

    /** Points [clip] at [media], held within the new source. */
    private fun rebind(clip: JSONObject, media: JSONObject) {
        clip.put("mediaId", media.getString("id")).put("kind", media.getString("kind")).put("name", media.getString("name"))
        val length = media.optDouble("duration")
        if (!length.isNaN()) clip.put("sourceStart", 0.0).put("duration", min(clip.optDouble("duration"), length / clip.speed()))
    }

    /** The project's media for [file], imported when it is not there yet. */
    private fun mediaFor(doc: JSONObject, file: File): JSONObject =
        doc.getJSONArray("media").objectsList().firstOrNull { it.optString("path") == file.path }
            ?: describe(file).put("id", doc.newId("m")).also { doc.getJSONArray("media").put(it) }

    /** A media entry for [file]: the kind from its extension, length and size where they can be read. */
    private fun describe(file: File): JSONObject {
        if (!file.isFile) throw Refused("notFound", "no file at ${file.path}")
        val kind = when (file.extension.lowercase()) {
            "jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif" -> "image"
            "mp3", "m4a", "aac", "wav", "ogg", "oga", "opus", "flac", "amr" -> "audio"
            else -> "video"
        }
        val media = JSONObject().put("path", file.path).put("name", file.name).put("kind", kind).put("placeholder", false)
        if (kind == "image") {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            return media.put("duration", JSONObject.NULL).put("width", max(0, bounds.outWidth)).put("height", max(0, bounds.outHeight))
        }
        val retriever = MediaMetadataRetriever()
        fun meta(key: Int) = runCatching { retriever.extractMetadata(key)?.toDouble() }.getOrNull()
        runCatching { retriever.setDataSource(file.path) }
        val rotation = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) ?: 0.0
        val size = listOf(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            .map { meta(it) }.map { it?.toInt() ?: 0 }.let { if (rotation == 90.0 || rotation == 270.0) it.reversed() else it }
        media.put("duration", meta(MediaMetadataRetriever.METADATA_KEY_DURATION)?.div(1000) ?: DEFAULT_LENGTH)
            .put("width", size[0]).put("height", size[1])
        runCatching { retriever.release() }
        return media
    }

    /** Applies [edit] to a copy and swaps it in as one undo step. */
    private fun change(p: Project, edit: (JSONObject) -> String?): JSONObject {
        val doc = JSONObject(p.doc.toString())
        val created = edit(doc)
        p.undo.addLast(p.doc)
        p.redo.clear()
        p.doc = doc
        return view(p, created)
    }

    private fun view(p: Project, created: String? = null): JSONObject =
        JSONObject().put("project", p.doc)
            .put("settings", JSONObject(p.doc.video().toString()).put("name", p.doc.optString("name")))
            .put("canUndo", p.undo.isNotEmpty()).put("canRedo", p.redo.isNotEmpty())
            .put("createdId", created)

    private fun project(path: String): Project = open.getOrPut(path) {
        if (!File(path, FILE).isFile) throw Refused("notFound", "no project at $path")
        Project(path, read(File(path)))
    }

    /** A new project folder under [location] named after [name], newest in the recents. */
    private fun create(location: String, name: String, doc: JSONObject) {
        val dir = unique(File(location), name)
        dir.mkdirs()
        val p = Project(dir.path, doc.put("name", name))
        write(p)
        open[p.path] = p
        touch(p.path)
    }

    private fun touch(path: String) {
        recents.removeAll { it.optString("path") == path }
        recents.add(0, JSONObject().put("path", path).put("openedAt", System.currentTimeMillis()))
        recentsFile.writeText(JSONArray(recents).toString())
    }

    private fun unique(parent: File, name: String): File {
        val base = name.replace(Regex("[^A-Za-z0-9 _.-]"), "_").ifBlank { "project" }
        return generateSequence(1) { it + 1 }.map { File(parent, if (it == 1) base else "$base $it") }.first { !it.exists() }
    }

    private fun read(dir: File) = JSONObject(File(dir, FILE).readText())

    private fun write(p: Project) = File(p.path, FILE).writeText(p.doc.toString())

    private fun card(dir: File): JSONObject {
        val doc = read(dir)
        val slots = doc.getJSONArray("media").objectsList().filter { it.optBoolean("placeholder") }.map { m ->
            JSONObject().put("mediaId", m.getString("id")).put("name", m.optString("name")).put("kind", m.optString("kind"))
                .put("seconds", doc.clips().filter { it.optString("mediaId") == m.getString("id") }.sumOf { it.optDouble("duration") })
        }
        return JSONObject(doc.video().toString()).put("path", dir.path).put("name", doc.optString("name"))
            .put("slots", JSONArray(slots)).put("hasPoster", File(dir, "poster.jpg").isFile)
    }

    /** Draws a `width` x `height` picture of [r] into [file], PNG or (for .jpg) JPEG. */
    private fun picture(r: JSONObject, file: File, draw: (Canvas) -> Unit): JSONObject {
        val bitmap = Bitmap.createBitmap(r.getInt("width"), r.getInt("height"), Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        val format = if (file.extension == "jpg") Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
        file.outputStream().use { bitmap.compress(format, 90, it) }
        return JSONObject()
    }

    /** Silence as 16-bit mono PCM at 16 kHz, [seconds] long. */
    private fun wav(file: File, seconds: Double) {
        val bytes = (seconds * 16000).toInt() * 2
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + bytes)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(bytes)
        file.outputStream().use { it.write(head.array()); it.write(ByteArray(bytes)) }
    }

    private fun modelList(): JSONObject {
        fun model(id: String, label: String, family: String, size: Long) = JSONObject().put("id", id).put("label", label)
            .put("family", family).put("sizeBytes", size).put("downloaded", size == 0L || File(models, id).exists())
        fun voice(name: String, family: String) = JSONObject().put("id", 0).put("name", name).put("family", family)
        return JSONObject()
            .put("transcribers", JSONArray().put(model("listener", "Listener", "listener", 0))
                .put(model("listener-large", "Listener, large", "listener", 150_000_000)))
            .put("speech", JSONArray().put(model("phone", "Phone voice", "phone", 0))
                .put(model("reader", "Reader", "reader", 90_000_000)))
            .put("voices", JSONArray().put(voice("system_default", "phone")).put(voice("en_reader", "reader")))
    }

    /** A job's events, each `{event: "<ns>.<what>", job, ...}`. */
    private inner class Job(val id: String, private val ns: String, private val tags: List<Pair<String, Any>>) {
        fun say(what: String, vararg fields: Pair<String, Any>) {
            if (what != "failed" && jobs[id] == true) throw Cancelled()
            val event = JSONObject().put("event", "$ns.$what").put("job", id)
            (tags + fields).forEach { (key, value) -> event.put(key, value) }
            flow.tryEmit(event.toString())
        }
    }

    /** Answers `{job}` now; [work] runs on its own thread after a pause, so its events follow the reply. */
    private fun job(ns: String, vararg tags: Pair<String, Any>, work: Job.() -> Unit): JSONObject {
        val job = Job("$ns-${counter.incrementAndGet()}", ns, tags.toList())
        jobs[job.id] = false
        thread(name = "fake-$ns") {
            try {
                Thread.sleep(START)
                job.work()
            } catch (e: Exception) {
                val code = if (e is Cancelled) "cancelled" else "failed"
                job.say("failed", "error" to JSONObject().put("code", code).put("message", e.message ?: code))
            } finally {
                jobs.remove(job.id)
            }
        }
        return JSONObject().put("job", job.id)
    }

    private fun JSONObject.timeline(): JSONObject = getJSONArray("timelines").getJSONObject(0)
    private fun JSONObject.video(): JSONObject = timeline().getJSONObject("video")
    private fun JSONObject.clips() = timeline().getJSONArray("clips").objectsList()
    private fun JSONObject.tracks() = timeline().getJSONArray("tracks").objectsList()
    private fun JSONObject.clip(id: String) =
        clips().firstOrNull { it.optString("id") == id } ?: throw Refused("notFound", "no clip $id")
    private fun JSONObject.track(id: String) =
        tracks().firstOrNull { it.optString("id") == id } ?: throw Refused("notFound", "no track $id")
    private fun JSONObject.media(id: String) =
        getJSONArray("media").objectsList().firstOrNull { it.optString("id") == id } ?: throw Refused("notFound", "no media $id")
    private fun JSONObject.newId(prefix: String) = prefix + optInt("next", 1).also { put("next", it + 1) }
    private fun JSONObject.trackId() = optString("trackId")
    private fun JSONObject.end() = optDouble("start") + optDouble("duration")
    private fun JSONObject.speed() = optDouble("speed", 1.0)
    private fun JSONObject.strings(key: String) = getJSONArray(key).let { a -> List(a.length()) { a.getString(it) } }
    /** A string field, or null when it is absent or JSON null. */
    private fun JSONObject.maybe(key: String): String? = if (isNull(key)) null else getString(key)

    private companion object {
        const val FILE = "project.json"
        const val EPS = 1e-6
        const val MIN_LENGTH = 1.0 / 60.0
        /** Media length when it can't be read. */
        const val DEFAULT_LENGTH = 5.0
        /** Length of one transcribed line. */
        const val LINE = 2.5
        const val START = 250L
        const val STEP = 25L
        val PICTURES = setOf("video", "image")
        val SHAPES = listOf(
            "square", "rounded", "circle", "ring", "triangle", "pentagon", "polygon", "star", "heart",
            "pill", "parallelogram", "trapezoid", "line", "arrow", "double-arrow",
        )
        val CAPTION_STYLES = listOf("classic", "highlight", "box", "pop", "subtle", "karaoke", "flash")
    }
}
