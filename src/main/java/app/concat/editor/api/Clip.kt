/*
 * Describes one immutable timeline clip: its track placement, source offset, playback settings,
 * transform, fades, effects and keyframe times, with text style, crop, masks and motion kept as
 * raw JSON objects. Edits go through the data class copy. Derived members are recomputed from
 * fields on each read: placeable accepts every kind except Audio, Layer, SoundLayer and
 * Transition, and keyedAt returns true once any property's keyframe lies within the inclusive
 * tolerance, so an empty keys map gives false.
 */
package app.concat.editor.api

import org.json.JSONObject
import kotlin.math.abs

/// A clip on the timeline.
data class Clip(
    val id: String,
    val trackId: String,
    val mediaId: String,
    val name: String,
    val kind: ClipKind,
    val start: Double,
    val duration: Double,
    val sourceStart: Double,
    val volume: Double,
    /** Playback rate. */
    val speed: Double,
    /** Text style — null for non-text clips. */
    val text: JSONObject?,
    /** Applied video effects. */
    val videoEffects: List<AppliedEffect> = emptyList(),
    /** Applied audio effects / filters. */
    val filters: List<AppliedEffect> = emptyList(),
    /** Transform (scale / offset / rotation / opacity). */
    val scale: Double = 1.0,
    val offsetX: Double = 0.0,
    val offsetY: Double = 0.0,
    val rotation: Double = 0.0,
    val opacity: Double = 1.0,
    val muted: Boolean = false,
    /** Flipped horizontally. */
    val flipH: Boolean = false,
    /** Fade in/out durations. */
    val fadeIn: Double = 0.0,
    val fadeOut: Double = 0.0,
    /** Keyframe times per animated property. */
    val keys: Map<String, List<Double>> = emptyMap(),
    /** Crop settings. Null = no crop. */
    val crop: JSONObject? = null,
    /** Shape masks. */
    val masks: List<JSONObject> = emptyList(),
    /** Motion preset. */
    val motion: JSONObject? = null
) {
    /**
     * Speed is not applied here: start 2.0 and duration 3.5 give 5.5.
     */
    val end: Double get() = start + duration

    /** Whether this clip's kind can be placed on the canvas. */
    val placeable: Boolean
        get() = kind == ClipKind.Text || kind == ClipKind.Shape || kind == ClipKind.Image
            || kind == ClipKind.Video || kind == ClipKind.Other

    /** Whether any keyframe lies within [tolerance] of [at]. */
    fun keyedAt(at: Double, tolerance: Double): Boolean =
        keys.values.any { times -> times.any { abs(it - at) <= tolerance } }
}
