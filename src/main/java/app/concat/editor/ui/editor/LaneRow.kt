/*
 * Holds one lane's vertical band on the canvas, in the same screen units as the touch y values.
 */
package app.concat.editor.ui.editor

/** One lane band's place on the canvas. */
internal class LaneRow(
    val trackIndex: Int,
    val trackId: String,
    val top: Float,
    val height: Float,
    val main: Boolean,
) {
    /**
     * Computed on each read, so it always matches top and height.
     */
    val bottom get() = top + height
    val centre get() = top + height / 2f
}
