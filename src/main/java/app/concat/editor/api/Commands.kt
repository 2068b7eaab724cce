/*
 * Builds apply commands as org.json objects: each builder starts from a fresh object carrying only
 * op, then chains put calls, since JSONObject.put returns the same object. Optional arguments are
 * handled in one of two ways. A missing track or cover is written as JSONObject.NULL, so the key
 * is still sent with a null value. A missing duration or font weight is left out entirely through
 * apply. Compound builders reuse simpler ones: setChain wraps updateClip, batch nests whole
 * command objects in list order, and textStyle re-parses base from its string form, so the
 * caller's object is never modified.
 */
package app.concat.editor.api

import org.json.JSONArray
import org.json.JSONObject

/**
 * Конструктори apply-команд: кожна — JSON `{op, ...}` із полями команди.
 */
object Commands {

    /**
     * Returns a new object on every call, so no two commands share mutable state and callers may
     * keep adding keys to the result.
     */
    private fun op(name: String) = JSONObject().put("op", name)
    /**
     * Copies ids into a JSONArray in list order, keeping duplicates; an empty list gives an empty
     * array rather than dropping the key.
     */
    private fun ids(ids: List<String>) = JSONArray().also { a -> ids.forEach { a.put(it) } }

    /* Media */
    fun addClipsInSequence(mediaIds: List<String>, start: Double, trackId: String? = null) =
        op("addClipsInSequence")
            .put("mediaIds", ids(mediaIds))
            .put("start", start)
            .put("trackId", trackId ?: JSONObject.NULL)
            .put("ripple", trackId != null)

    /**
     * The track is required here and the caller chooses ripple. In contrast, addClipsInSequence
     * derives ripple from whether a trackId was given: a null track becomes JSON null with ripple
     * false.
     */
    fun addClip(mediaId: String, trackId: String, start: Double, ripple: Boolean) =
        op("addClip").put("mediaId", mediaId).put("trackId", trackId)
            .put("start", start).put("ripple", ripple)

    /** Text-clip над треками; `duration` — лише коли задана. */
    fun addTextClip(start: Double, style: JSONObject, duration: Double? = null, trackId: String? = null) =
        op("addTextClip").put("trackId", trackId ?: JSONObject.NULL).put("above", true)
            .put("start", start).put("style", style)
            .apply { if (duration != null) put("duration", duration) }

    /** Стиль субтитрів треку. */
    fun setCaptionLook(trackId: String, look: JSONObject) =
        op("setCaptionLook").put("trackId", trackId).put("look", look)

    /**
     * Обкладинка таймлайна: картинка `{kind:picture,path}` (має перевагу)
     * або кадр `{kind:frame,time}`; без обох — null.
     */
    fun setCover(time: Double? = null, picture: String? = null) =
        op("setCover").put(
            "cover",
            when {
                // A picture takes precedence: setCover(time = 3.0, picture = "a.png") yields kind
                // picture and drops the time completely.
                picture != null -> JSONObject().put("kind", "picture").put("path", picture)
                // A frame cover is built only when picture is null; with neither argument the
                // cover key is sent as an explicit JSON null.
                time != null -> JSONObject().put("kind", "frame").put("time", time)
                else -> JSONObject.NULL
            },
        )

    /**
     * Shape-clip (геометрична фіґура таймлайна) над треками; трек не
     * задається (`trackId` = null).
     */
    fun addShapeClip(start: Double, style: JSONObject, name: String, duration: Double? = null) =
        op("addShapeClip").put("trackId", JSONObject.NULL).put("above", true)
            .put("start", start).put("style", style).put("name", name)
            .apply { if (duration != null) put("duration", duration) }

    /* Clips */
    fun splitClips(clipIds: List<String>, time: Double) =
        op("splitClips").put("clipIds", ids(clipIds)).put("time", time)

    /**
     * No target time or track is sent, so placement of the copies is left to whatever handles the
     * command.
     */
    fun duplicateClips(clipIds: List<String>) =
        op("duplicateClips").put("clipIds", ids(clipIds))

    /**
     * Ripple defaults to true, so a plain removeClips(listOf("c1")) sends ripple true unless false
     * is passed.
     */
    fun removeClips(clipIds: List<String>, ripple: Boolean = true) =
        op("removeClips").put("clipIds", ids(clipIds)).put("ripple", ripple)

    /**
     * Speed changes always send ripple true; this builder offers no parameter to turn it off.
     */
    fun setClipSpeed(clipId: String, speed: Double) =
        op("setClipSpeed").put("clipId", clipId).put("speed", speed).put("ripple", true)

    /**
     * Edge is passed as a free string and delta as a signed number, and neither is checked here.
     */
    fun trimClip(clipId: String, edge: String, delta: Double, ripple: Boolean) =
        op("trimClip").put("clipId", clipId).put("edge", edge)
            .put("delta", delta).put("ripple", ripple)

    /** updateClip із довільним `patch`. */
    fun updateClip(clipId: String, patch: JSONObject) =
        op("updateClip").put("clipId", clipId).put("patch", patch)

    /** Трансформ кліпу: scale/position/rotation. */
    fun setClipTransform(clipId: String, scale: Double, offsetX: Double, offsetY: Double, rotation: Double) =
        op("setClipTransform").put("clipId", clipId).put("scale", scale)
            .put("offsetX", offsetX).put("offsetY", offsetY).put("rotation", rotation)

    /** Один keyframe властивості кліпу. */
    fun setClipKey(clipId: String, property: String, at: Double, value: Double) =
        op("setClipKey").put("clipId", clipId).put("property", property)
            .put("at", at).put("value", value)

    /** Зняти keyframe властивості кліпу. */
    fun clearClipKey(clipId: String, property: String, at: Double) =
        op("clearClipKey").put("clipId", clipId).put("property", property).put("at", at)

    /** Фон таймлайна. */
    fun setTimelineBackground(timelineId: String, background: JSONObject) =
        op("setTimelineBackground").put("timelineId", timelineId)
            .put("background", background)

    /**
     * Багатокліпове перенесення: список `(clipId, start, trackId)`.
     */
    fun moveClips(moves: List<Triple<String, Double, String>>) =
        op("moveClips").put(
            "moves",
            JSONArray().also { a ->
                moves.forEach { (id, start, track) ->
                    a.put(JSONObject().put("clipId", id).put("start", start).put("trackId", track))
                }
            },
        )

    /**
     * Перенесення кліпів `(clipId, start)` на новий трек; [bottom] — новий
     * трек знизу.
     */
    fun moveClipsToNewTrack(moves: List<Pair<String, Double>>, bottom: Boolean) =
        op("moveClipsToNewTrack")
            .put("moves", JSONArray().also { a ->
                moves.forEach { (id, start) ->
                    a.put(JSONObject().put("clipId", id).put("start", start))
                }
            })
            .put("bottom", bottom)

    /** Новий трек; [bottom] — знизу. */
    fun addTrack(bottom: Boolean) = op("addTrack").put("bottom", bottom)

    /** Позначити медіа як заглушку або зняти позначку. */
    fun setMediaPlaceholder(mediaId: String, placeholder: Boolean) =
        op("setMediaPlaceholder").put("mediaId", mediaId).put("placeholder", placeholder)

    /** Transition-clip; `duration` — лише коли задана. */
    fun addTransitionClip(transitionId: String, name: String, start: Double, duration: Double? = null, trackId: String? = null) =
        op("addTransitionClip").put("transitionId", transitionId).put("name", name)
            .put("start", start).put("trackId", trackId ?: JSONObject.NULL)
            .apply { if (duration != null) put("duration", duration) }

    /**
     * Chain-поле кліпу: [field] отримує масив [chain] через updateClip.
     */
    fun setChain(clipId: String, field: String, chain: List<JSONObject>): JSONObject =
        updateClip(clipId, JSONObject().put(field, JSONArray().also { a -> chain.forEach { a.put(it) } }))

    /** Кілька команд одним `batch`. */
    fun batch(commands: List<JSONObject>) =
        op("batch").put("commands", JSONArray().also { a -> commands.forEach { a.put(it) } })

    /** Текст-стиль на основі копії [base]; `fontWeight` — лише коли задана. */
    fun textStyle(content: String, fontSize: Double, color: String, base: JSONObject? = null, fontWeight: Double? = null): JSONObject =
        JSONObject(base?.toString() ?: "{}").put("content", content).put("fontSize", fontSize).put("color", color)
            .apply { if (fontWeight != null) put("fontWeight", fontWeight) }
}
