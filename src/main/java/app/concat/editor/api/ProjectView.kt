/*
 * Turns one engine reply into a read-only snapshot of the project and its active timeline. from()
 * picks the active timeline and takes frame size and rate from its video object, or from the
 * project settings when that object is missing. It then maps the media, tracks and clips into
 * value objects, with clips sorted by start time. duration, pictureEnd and fps are recomputed from
 * the stored lists on every read, and clip and mediaOf are linear scans over those lists.
 */
package app.concat.editor.api

import org.json.JSONArray
import org.json.JSONObject

/**
 * Immutable view of a project's active timeline, decoded from the engine's JSON.
 */
data class ProjectView(
    val name: String,
    val width: Int,
    val height: Int,
    val rateNum: Long,
    val rateDen: Long,
    val canUndo: Boolean,
    val canRedo: Boolean,
    val media: List<MediaItem>,
    val tracks: List<Track>,
    val clips: List<Clip>,
    /** Id from the reply's createdId field, or null when it was empty. */
    val createdId: String?,
    /** The active timeline's id. */
    val timelineId: String = "",
    /** The project's cover object, if present. */
    val cover: JSONObject? = null,
) {
    /**
     * rateDen is clamped to at least 1 so a zero can never divide. For example, rateNum 30000 and
     * rateDen 1001 give about 29.97.
     */
    val fps: Double get() = rateNum.toDouble() / rateDen.coerceAtLeast(1)
    /** Derived on read: the furthest clip end (0 for an empty timeline). */
    val duration: Double get() = clips.maxOfOrNull { it.end } ?: 0.0
    /** The furthest end of the video and image clips only. */
    val pictureEnd: Double
        get() = clips
            .filter { it.kind == ClipKind.Video || it.kind == ClipKind.Image }
            .maxOfOrNull { it.end } ?: 0.0
    /**
     * Clip ids are non-null, so a null id matches nothing and returns null. With duplicate ids,
     * the first clip in start order wins.
     */
    fun clip(id: String?): Clip? = clips.firstOrNull { it.id == id }
    /**
     * Matching is by plain string equality, so a clip with an empty mediaId matches a media item
     * whose id is also empty.
     */
    fun mediaOf(clip: Clip): MediaItem? = media.firstOrNull { it.id == clip.mediaId }

    companion object {
        /**
         * A missing project, settings or timelines section becomes an empty object or array, so
         * the defaults below apply instead of null checks.
         */
        fun from(json: JSONObject): ProjectView {
            val p = json.optJSONObject("project") ?: JSONObject()
            val settings = json.optJSONObject("settings") ?: JSONObject()
            val timelines = p.optJSONArray("timelines") ?: JSONArray()
            val activeId = p.optString("activeTimelineId")
            // Falls back to the first timeline when none matches activeTimelineId.
            var active: JSONObject? = null
            // The first timeline is always taken, then replaced by any timeline whose id equals
            // activeId, so the last match wins. With timelines A and B and activeId "B", A is
            // taken and then B replaces it.
            for (i in 0 until timelines.length()) {
                val t = timelines.getJSONObject(i)
                if (active == null || t.optString("id") == activeId) active = t
            }
            // With no timelines, this empty object leaves tracks and clips empty and timelineId as
            // "".
            active = active ?: JSONObject()
            // When the video object exists, its fields are used even if absent, where optInt and
            // optLong give 0. The settings defaults of 1080, 1920 and 30/1 apply only when the
            // video object itself is missing.
            val video = active.optJSONObject("video")
            return ProjectView(
                name = settings.optString("name"),
                width = video?.optInt("width") ?: settings.optInt("width", 1080),
                height = video?.optInt("height") ?: settings.optInt("height", 1920),
                rateNum = video?.optLong("rateNum") ?: settings.optLong("rateNum", 30),
                rateDen = (video?.optLong("rateDen") ?: settings.optLong("rateDen", 1))
                    .coerceAtLeast(1),
                canUndo = json.optBoolean("canUndo"),
                canRedo = json.optBoolean("canRedo"),
                media = (p.optJSONArray("media") ?: JSONArray()).objects().map {
                    // Arguments are positional: id, path, name, kind, duration, width, height and
                    // placeholder.
                    MediaItem(
                        it.optString("id"), it.optString("path"), it.optString("name"),
                        it.optString("kind"),
                        // A missing or null duration stays null.
                        if (it.isNull("duration")) null else it.optDouble("duration"),
                        it.optInt("width"), it.optInt("height"),
                        it.optBoolean("placeholder"))
                },
                tracks = (active.optJSONArray("tracks") ?: JSONArray()).objects().map {
                    // A track counts as visible unless it says otherwise, but as unmuted unless
                    // muted is true.
                    Track(
                        it.optString("id"),
                        it.optBoolean("visible", true), it.optBoolean("muted"),
                        it.optJSONObject("captions"))
                },
                clips = (active.optJSONArray("clips") ?: JSONArray()).objects().map { c ->
                    val kind = when (c.optString("kind")) {
                        "video" -> ClipKind.Video
                        "image" -> ClipKind.Image
                        "shape" -> ClipKind.Shape
                        "layer" -> ClipKind.Layer
                        "soundLayer" -> ClipKind.SoundLayer
                        "audio" -> ClipKind.Audio
                        "text" -> ClipKind.Text
                        "transition" -> ClipKind.Transition
                        else -> ClipKind.Other
                    }
                    // Start, duration and source start are not checked for NaN. The transform and
                    // fade fields swap a NaN for the same default as a missing value. After
                    // mapping, the clips are sorted by start, and the sort is stable, so clips
                    // with equal starts keep their JSON order.
                    Clip(
                        id = c.optString("id"),
                        trackId = c.optString("trackId"),
                        mediaId = c.optString("mediaId"),
                        name = c.optString("name"),
                        kind = kind,
                        start = c.optDouble("start", 0.0),
                        duration = c.optDouble("duration", 0.0),
                        sourceStart = c.optDouble("sourceStart", 0.0),
                        volume = c.optDouble("volume", 1.0),
                        speed = c.optDouble("speed", 1.0),
                        text = c.optJSONObject("text"),
                        videoEffects = AppliedEffect.list(c.optJSONArray("videoEffects")),
                        filters = AppliedEffect.list(c.optJSONArray("filters")),
                        scale = c.optDouble("scale", 1.0).takeIf { !it.isNaN() } ?: 1.0,
                        offsetX = c.optDouble("offsetX", 0.0).takeIf { !it.isNaN() } ?: 0.0,
                        offsetY = c.optDouble("offsetY", 0.0).takeIf { !it.isNaN() } ?: 0.0,
                        rotation = c.optDouble("rotation", 0.0).takeIf { !it.isNaN() } ?: 0.0,
                        opacity = c.optDouble("opacity", 1.0).takeIf { !it.isNaN() } ?: 1.0,
                        muted = c.optBoolean("muted"),
                        flipH = c.optBoolean("flipH"),
                        fadeIn = c.optDouble("fadeIn", 0.0).takeIf { !it.isNaN() } ?: 0.0,
                        fadeOut = c.optDouble("fadeOut", 0.0).takeIf { !it.isNaN() } ?: 0.0,
                        keys = keysOf(c.optJSONArray("keys")),
                        crop = c.optJSONObject("crop"),
                        masks = c.optJSONArray("masks")?.let { a ->
                            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                        } ?: emptyList(),
                        motion = c.optJSONObject("motion"))
                }.sortedBy { it.start },
                createdId = json.optString("createdId").takeIf { it.isNotEmpty() },
                timelineId = active.optString("id"),
                cover = p.optJSONObject("cover"))
        }

        /**
         * Key entries whose "at" is missing or not numeric read as NaN and are dropped. The
         * remaining times are grouped by property in their array order. For example, scale at 1,
         * scale at 0.5 and opacity at 2 give scale [1.0, 0.5] and opacity [2.0]. An entry with no
         * property is grouped under "".
         */
        private fun keysOf(json: JSONArray?): Map<String, List<Double>> =
            json?.let { array ->
                array.objects()
                    .filter { !it.optDouble("at").isNaN() }
                    .groupBy(
                        { it.optString("property") },
                        { it.optDouble("at") })
            } ?: emptyMap()
    }
}
