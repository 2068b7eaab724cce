/*
 * Bundles a clip's transform into one comparable value.
 */
package app.concat.editor.ui.editor

import app.concat.editor.api.Clip

/** A clip's scale, offset and rotation, taken as one value. */
data class Placement(
    val scale: Double,
    val offsetX: Double,
    val offsetY: Double,
    val rotation: Double,
) {
    companion object {
        /**
         * Copies the four fields straight off the clip, with no conversion.
         */
        fun of(clip: Clip) =
            Placement(clip.scale, clip.offsetX, clip.offsetY, clip.rotation)
    }
}
