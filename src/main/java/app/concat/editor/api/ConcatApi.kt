/*
 * Wraps the editor engine's string-in, string-out bridge in typed suspend calls and event flows.
 * Each endpoint method builds a JSON payload, starting from `method` with the endpoint name, and
 * adds its own arguments. It sends the payload through `request`, which does the blocking call on
 * the IO dispatcher and turns an `error` reply into an `ApiException`. The method then reads the
 * `result` as a project view, a list, a job id or raw JSON. Jobs such as export, transcription,
 * speech, downloads and reverse return only an id here; their progress and output arrive on the
 * event flows.
 */
package app.concat.editor.api

import android.util.Base64
import android.util.Log
import app.concat.editor.engine.EngineBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * The editor's API, from the phone's side: requests out toward the
 * engine, [ApiEvent]s back. Every project is addressed by its path.
 */
class ConcatApi(val engine: EngineBridge) {

    /**
     * Each raw event line from the engine goes through `ApiEvent.parse`, and any line for which it
     * yields null is dropped rather than ending the flow.
     */
    val events: Flow<ApiEvent> = engine.events.mapNotNull(ApiEvent::parse)

    /** Every event as raw JSON; lines that don't parse are dropped. */
    val rawEvents: Flow<JSONObject> = engine.events.mapNotNull { raw ->
        try {
            // `JSONObject(raw)` throws on text that is not a JSON object, such as an array or a
            // truncated line.
            JSONObject(raw)
        } catch (e: Exception) {
            // Returning null here lets `mapNotNull` skip the bad line, so one malformed event
            // never cancels collectors of `rawEvents`.
            null
        }
    }

    /** Send one request; returns `result` verbatim, still the API's JSON. The generic seam: everything below goes through it. */
    suspend fun request(payload: JSONObject): Any = withContext(Dispatchers.IO) {
        // `engine.call` takes and returns whole JSON strings and is run on the IO dispatcher, so
        // callers may invoke this from the main thread. A reply that is not a JSON object makes
        // the constructor throw before any error check.
        val reply = JSONObject(engine.call(payload.toString()))
        // An `error` object anywhere in the reply takes precedence over any `result` it might also
        // carry.
        val error = reply.optJSONObject("error")
        if (error != null) {
            // The refused method's name is logged with the full error object before the exception,
            // so the log keeps the details even when a caller swallows the exception.
            Log.w(TAG, "${payload.optString("method")} refused: $error")
            // A missing code becomes "failed" and a missing message gets a generic text, so
            // `ApiException` always carries non-empty values.
            throw ApiException(
                error.optString("code", "failed"),
                error.optString("message", "the editor said no"),
            )
        }
        // `opt` gives null only when the key is absent, and an absent result becomes an empty
        // object. Callers that cast with `as?` to `JSONArray` therefore see an empty list, while
        // `as JSONObject` callers get an empty object. An explicit JSON null comes back as
        // `JSONObject.NULL`, which these casts do not accept.
        reply.opt("result") ?: JSONObject()
    }

    /**
     * Shared by every endpoint that answers with the project's state. A non-object result fails
     * the cast with a `ClassCastException`, not an `ApiException`.
     */
    private suspend fun view(payload: JSONObject): ProjectView =
        ProjectView.from(request(payload) as JSONObject)

    // ── Methods, one per endpoint. ────────────────────────────────────────

    /** The project shelf, newest first. */
    suspend fun listProjects(): List<ProjectInfo> =
        (request(method("project.list")) as? JSONArray)?.objects()
            ?.map(ProjectInfo::from)
            ?: emptyList()

    /** Make a new empty project in a directory and hand back its path. */
    suspend fun createProject(
        location: String,
        name: String,
        width: Int,
        height: Int,
        fps: Int,
    ): String {
        // The frame rate is sent as the fraction fps/1, so 30 becomes rateNum 30 and rateDen 1.
        // The reply itself is ignored; the path is recovered from the project list afterwards.
        request(
            method("project.create")
                .put("location", location)
                .put("name", name)
                .put(
                    "video",
                    JSONObject().put("width", width).put("height", height)
                        .put("rateNum", fps).put("rateDen", 1),
                ),
        )
        // The new project is the newest one in the list.
        return listProjects().firstOrNull()?.path
            ?: throw ApiException("failed", "the new project is not in recents")
    }

    /**
     * Opening answers with the same project view shape as the edit endpoints below, built through
     * `view`.
     */
    suspend fun open(path: String): ProjectView =
        view(method("project.open").put("path", path))

    // ── Templates: instantiating one returns the new project's path,
    // like project.create. ────────────────────────────────────────────────

    suspend fun templates(): List<TemplateCard> =
        (request(method("template.list")) as? JSONArray)?.objects()?.map(TemplateCard::from)
            ?: emptyList()

    /** Instantiate a template into a new project and hand back its dir; [fills] binds each template media id to a picked file. */
    suspend fun useTemplate(
        template: String,
        location: String,
        name: String,
        fills: List<Pair<String, String>>,
    ): String {
        // `put` returns the same `JSONObject`, so the chained calls fill one payload that `fills`
        // is added to below.
        val payload = method("template.instantiate")
            .put("template", template)
            .put("location", location)
            .put("name", name)
        // The fills are sent in the caller's order, and no check is made here for repeated media
        // ids.
        val fillsArray = JSONArray()
        // Each pair becomes `{"mediaId": ..., "file": ...}`; for example ("m1", "/sdcard/a.mp4")
        // gives one such object.
        for ((mediaId, file) in fills) {
            fillsArray.put(JSONObject().put("mediaId", mediaId).put("file", file))
        }
        // The instantiate reply is discarded, just as in `createProject`.
        request(payload.put("fills", fillsArray))
        // This relies on `project.list` returning newest first, so the just-made project is taken
        // to be the first entry.
        return listProjects().firstOrNull()?.path
            ?: throw ApiException("failed", "the new project is not in recents")
    }

    /** Save a project as a template card under [name]. */
    suspend fun saveTemplate(path: String, name: String): TemplateCard =
        TemplateCard.from(request(method("template.save").put("path", path).put("name", name)) as JSONObject)

    /**
     * This sends the same path-only payload shape as `open`, but under `project.get`; both decode
     * the result through `view`.
     */
    suspend fun get(path: String): ProjectView =
        view(method("project.get").put("path", path))

    /** Write the project back to its file. */
    suspend fun save(path: String): Any =
        request(method("project.save").put("path", path))

    /** Rename a project: stamp the new name into the editor's project and write it back, one beat. */
    suspend fun rename(path: String, name: String): Any =
        request(method("project.save").put("path", path).put("name", name))

    /** Change the canvas, result size, frame rate: mutates the in-memory project's video. */
    suspend fun setVideo(
        path: String,
        width: Int,
        height: Int,
        rateNum: Long,
        rateDen: Long,
    ): ProjectView = view(
        method("project.setVideo")
            .put("path", path)
            .put("video", JSONObject().put("width", width).put("height", height)
                .put("rateNum", rateNum).put("rateDen", rateDen)),
    )

    /** [count] frames across a source's window as one filmstrip picture at [height]. */
    suspend fun mediaFilmstrip(
        file: String,
        from: Double,
        to: Double,
        count: Int,
        height: Int,
    ): ByteArray = decodePicture(
        request(
            method("media.filmstrip")
                .put("file", file)
                .put("from", from)
                .put("to", to)
                .put("count", count.coerceIn(1, 60))
                .put("height", height.coerceIn(16, 240)),
        ) as JSONObject,
    )

    /** A source's loudness peaks: min/max, [perSecond] buckets a second. */
    suspend fun mediaPeaks(path: String?, file: String, perSecond: Int = 20): Peaks {
        // A null path is sent as `JSONObject.NULL` because `JSONObject.put` with a plain null
        // removes the key. This way `path` and `stream` are always present, as JSON null when
        // unset.
        val r = request(
            method("media.peaks")
                .put("path", path ?: JSONObject.NULL)
                .put("file", file)
                .put("stream", JSONObject.NULL)
                .put("perSecond", perSecond),
        ) as JSONObject
        // A missing array gives an empty `FloatArray`. Entries that aren't numbers become NaN
        // through `optDouble`, so [-0.5, "x"] yields [-0.5, NaN].
        fun array(key: String) = r.optJSONArray(key)?.let { a -> FloatArray(a.length()) { i -> a.optDouble(i).toFloat() } } ?: FloatArray(0)
        // The rate the engine reports wins; only when it omits `perSecond` is the requested value,
        // default 20, used as a float.
        return Peaks(array("min"), array("max"), r.optDouble("perSecond", perSecond.toDouble()).toFloat())
    }

    /** Render the frame at [time] into the file [output] at [width]x[height]. */
    suspend fun previewFrameTo(
        path: String,
        time: Double,
        output: String,
        width: Int,
        height: Int,
    ): Any =
        request(
            method("preview.frame")
                .put("path", path)
                .put("time", time)
                .put("output", output)
                .put("width", width)
                .put("height", height),
        )

    /** Decode the reply's base64 picture, under either key, to bytes. */
    private fun decodePicture(reply: JSONObject): ByteArray {
        // `optString` gives "" for a missing key, so `png` is tried first and `pngBase64` only
        // when `png` is absent or empty. `mediaFilmstrip` clamps its count to 1..60 and height to
        // 16..240 before its reply reaches here.
        val bytes = reply.optString("png").ifEmpty { reply.optString("pngBase64") }
        // An empty picture is reported as an `ApiException` with code "failed", matching engine
        // refusals.
        if (bytes.isEmpty()) throw ApiException("failed", "no picture in the reply")
        // Android's `Base64.decode` throws `IllegalArgumentException` on malformed input, which
        // passes to the caller unchanged.
        return Base64.decode(bytes, Base64.DEFAULT)
    }

    /** Release the project, saving it first when [save] is set. */
    suspend fun close(path: String, save: Boolean): Any =
        request(method("project.close").put("path", path).put("save", save))

    /** One undo step. */
    suspend fun undo(path: String): ProjectView =
        view(method("edit.undo").put("path", path))

    /** One redo step. */
    suspend fun redo(path: String): ProjectView =
        view(method("edit.redo").put("path", path))

    /** Import a media file into the project. */
    suspend fun import(path: String, file: String): ProjectView =
        view(method("media.import").put("path", path).put("file", file))

    /** Run one edit command ({type,...} exactly as the schema spells it). */
    suspend fun apply(path: String, command: JSONObject): ProjectView =
        view(method("edit.apply").put("path", path).put("command", command))

    /** Start an export; returns the job id to cancel with. [fps] is the output rate; null sends no rate. */
    suspend fun exportRun(
        path: String,
        output: String,
        width: Int,
        height: Int,
        crf: Int,
        preset: String,
        fps: Int? = null,
    ): String {
        // The codec is always sent as h264; only size, crf, preset and optionally rate vary.
        val payload = method("export.run")
            .put("path", path)
            .put("output", output)
            .put("width", width)
            .put("height", height)
            .put("crf", crf)
            .put("preset", preset)
            .put("codec", "h264")
        // The rate keys go in only together, as fps/1; for example 24 sends rateNum 24 and rateDen
        // 1, and null leaves the engine to choose.
        if (fps != null) payload.put("rateNum", fps).put("rateDen", 1)
        // `getString` throws a `JSONException` if the reply has no `job`, so a returned id is
        // never empty by omission.
        return (request(payload) as JSONObject).getString("job")
    }

    /**
     * Cancelling needs only the job id returned by `exportRun`, not the project path.
     */
    suspend fun exportCancel(job: String): Any =
        request(method("export.cancel").put("job", job))

    // ── Version handshake: what this engine can do. ──────────────────────

    suspend fun version(): VersionInfo {
        // `optString` reads missing version fields as "" rather than throwing.
        val r = request(method("version")) as JSONObject
        // A missing capabilities array gives an empty list; each non-string or missing entry reads
        // as "".
        val caps = r.optJSONArray("capabilities")
        return VersionInfo(
            apiVersion = r.optString("apiVersion"),
            concat = r.optString("concat"),
            capabilities = if (caps != null) List(caps.length()) { caps.optString(it) } else emptyList(),
        )
    }

    // ── Catalogue: the package index ─────────────────────────────────────

    suspend fun catalogue(kind: String? = null): List<PackageInfo> {
        // The filter is optional; with no kind the request carries only the method name.
        val payload = method("catalogue.list")
        // The key is added only for a non-null kind, so null never reaches the engine as a JSON
        // null.
        if (kind != null) payload.put("kind", kind)
        // Any non-array result, including the empty object from an absent result, gives an empty
        // list.
        return (request(payload) as? JSONArray)?.objects()?.map(PackageInfo::from) ?: emptyList()
    }

    // ── Covers ───────────────────────────────────────────────────────────

    /** Render the project's cover into the file [output]. */
    suspend fun projectCover(
        path: String,
        output: String,
        width: Int,
        height: Int,
    ): Any =
        request(
            method("project.cover")
                .put("path", path)
                .put("output", output)
                .put("width", width)
                .put("height", height),
        )

    // ── Shapes ───────────────────────────────────────────────────────────

    suspend fun shapes(): List<ShapeCard> =
        (request(method("shapes.list")) as? JSONArray)?.objects()
            ?.map { ShapeCard(it.getString("id"), it.getJSONObject("style")) }
            ?: emptyList()

    // ── Layout geometry ───────────────────────────────────────────────────

    /** Engine-computed bounding boxes of a project's clips, by clip id. */
    suspend fun bounds(path: String): Map<String, ClipBounds> =
        (request(method("clips.bounds").put("path", path)) as? JSONArray)?.objects()
            ?.associate {
                // A missing `clipId` throws. A repeated id keeps the later entry, because
                // `associate` overwrites earlier keys. Missing width or height reads as NaN, while
                // missing offsets default to 0.0.
                it.getString("clipId") to ClipBounds(
                    width = it.optDouble("width"),
                    height = it.optDouble("height"),
                    offsetX = it.optDouble("offsetX", 0.0),
                    offsetY = it.optDouble("offsetY", 0.0),
                )
            }
            ?: emptyMap()

    // ── Models: AI weight bundles ─────────────────────────────────────────

    suspend fun models(): ModelsInfo =
        ModelsInfo.from(request(method("models.list")) as JSONObject)

    /** Download a model bundle. Returns the job id. */
    suspend fun modelsDownload(kind: String, id: String): String =
        (request(method("models.download").put("kind", kind).put("id", id)) as JSONObject).getString("job")

    /** Delete a downloaded model bundle. */
    suspend fun modelsDelete(kind: String, id: String): Any =
        request(method("models.delete").put("kind", kind).put("id", id))

    // ── Captions ──────────────────────────────────────────────────────────

    /**
     * Transcribe a clip's speech. The reply is only the job id.
     * [model] is a bundle id from [models]; [language] is sent only when
     * not blank. Cancel with [captionsCancel].
     */
    suspend fun captionsTranscribe(
        path: String,
        clipId: String,
        model: String,
        language: String?,
    ): String {
        // Model and clip are required strings; the reply carries only a job id, and the transcript
        // arrives through the event flows.
        val payload = method("captions.transcribe").put("path", path).put("clipId", clipId).put("model", model)
        // A null, empty or whitespace-only language such as "  " is left out entirely instead of
        // being sent.
        if (!language.isNullOrBlank()) payload.put("language", language)
        return (request(payload) as JSONObject).getString("job")
    }

    /**
     * Place transcribed segments onto a clip's captions with the given
     * placement, size and style. Returns the project view, like any edit.
     */
    suspend fun captionsPlace(
        path: String,
        clipId: String,
        segments: List<CaptionSegment>,
        placement: String,
        size: String,
        style: String,
        layout: JSONObject?,
    ): ProjectView {
        // Segments keep the list's order; each is serialized by its own `toJson`, and placement,
        // size and style are always sent.
        val payload = method("captions.place").put("path", path).put("clipId", clipId)
        val segmentsArray = JSONArray()
        // An empty segment list still sends an empty `segments` array, not a missing key.
        for (segment in segments) segmentsArray.put(segment.toJson())
        payload.put("segments", segmentsArray).put("placement", placement).put("size", size).put("style", style)
        // The layout key is added only when given, so null never appears as a JSON null.
        if (layout != null) payload.put("layout", layout)
        return view(payload)
    }

    /** The caption styles the engine can place (see [CaptionStyleCard]), resolved for [language]. */
    suspend fun captionStyles(language: String): List<CaptionStyleCard> =
        (request(method("captions.styles").put("language", language)) as? JSONArray)?.objects()?.map {
            // Missing or blank optional strings become null rather than "". A missing frames array
            // gives an empty list, and motionSeconds defaults to 0.0. Inside a frame, `base` and
            // numeric `focus` entries are required, and `getDouble` throws on anything else.
            CaptionStyleCard(
                id = it.getString("id"),
                name = it.optString("name"),
                nameKey = it.optString("nameKey").takeIf { k -> k.isNotBlank() },
                preview = it.optString("preview").takeIf { p -> p.isNotBlank() },
                frames = it.optJSONArray("frames")?.objects()?.map { f ->
                    CaptionCardFrame(
                        base = f.getString("base"),
                        word = f.optString("word").takeIf { w -> w.isNotBlank() },
                        focus = f.optJSONArray("focus")
                            ?.let { a -> List(a.length()) { i -> a.getDouble(i).toFloat() } },
                    )
                } ?: emptyList(),
                motion = it.optString("motion").takeIf { m -> m.isNotBlank() },
                motionSeconds = it.optDouble("motionSeconds", 0.0),
            )
        } ?: emptyList()

    /** Import a subtitle file into the project's captions. */
    suspend fun captionsImport(path: String, file: String, placement: String, size: String): ProjectView =
        view(
            method("captions.import")
                .put("path", path)
                .put("file", file)
                .put("placement", placement)
                .put("size", size),
        )

    /** Cancel a running caption transcription. */
    suspend fun captionsCancel(job: String): Any =
        request(method("captions.cancel").put("job", job))

    // ── Speech: text to speech ────────────────────────────────────────────

    /**
     * Generate a voice clip from text. Returns a job id.
     * [model] is a bundle id from [models]; [voice] a speaker index;
     * [speed] a rate multiplier.
     */
    suspend fun speechSpeak(path: String, text: String, model: String, voice: Int, speed: Double): String =
        (
            request(
                method("speech.speak")
                    .put("path", path)
                    .put("text", text)
                    .put("model", model)
                    .put("voice", voice)
                    .put("speed", speed),
            ) as JSONObject
            ).getString("job")

    /** Cancel a running speech generation. */
    suspend fun speechCancel(job: String): Any =
        request(method("speech.cancel").put("job", job))

    // ── Clips: freeze frame ───────────────────────────────────────────────

    /**
     * Freeze a clip at a timeline [time] for [duration] seconds. Returns
     * the project view with the freeze in it.
     */
    suspend fun clipsFreeze(path: String, clipId: String, time: Double, duration: Double = 1.0): ProjectView =
        view(
            method("clips.freeze")
                .put("path", path)
                .put("clipId", clipId)
                .put("time", time)
                .put("duration", duration),
        )

    // ── Replace media ─────────────────────────────────────────────────────

    /** Re-point a clip at a media file. Returns the fresh project view. */
    suspend fun clipsReplace(path: String, clipId: String, file: String): ProjectView =
        view(
            method("clips.replace")
                .put("path", path)
                .put("clipId", clipId)
                .put("file", file),
        )

    // ── Reverse ───────────────────────────────────────────────────────────

    /**
     * Reverse a clip by rendering a backwards copy. Returns a job id; the
     * finished render then goes through [clipsUseReversed].
     */
    suspend fun clipsReverse(path: String, clipId: String): String =
        (
            request(
                method("clips.reverse")
                    .put("path", path)
                    .put("clipId", clipId),
            ) as JSONObject
            ).getString("job")

    /** Cancel a running reverse. */
    suspend fun reverseCancel(job: String): Any =
        request(method("reverse.cancel").put("job", job))

    /**
     * Bind a finished reverse: swap the file from its event in as the
     * clip's source. Returns the fresh project view.
     */
    suspend fun clipsUseReversed(path: String, event: JSONObject): ProjectView =
        view(
            method("clips.useReversed")
                .put("path", path)
                .put("clipId", event.getString("clipId"))
                .put("file", event.getString("file"))
                .put("sourceStart", event.getDouble("sourceStart"))
                .put("covered", event.getDouble("covered")),
        )

    /**
     * A fresh object per call, so the chained `put`s of one request never carry into another.
     */
    private fun method(name: String): JSONObject = JSONObject().put("method", name)

    private companion object {
        // Used by `request` when logging a refused method.
        const val TAG = "concat-api"
    }
}
