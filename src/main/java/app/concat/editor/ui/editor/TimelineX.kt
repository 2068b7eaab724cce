/*
 * Maps a time to a Float through x, using the centre, position and scale captured at construction.
 */
package app.concat.editor.ui.editor

internal class TimelineX(
    private val centre: Float,
    private val position: Double,
    private val scale: Float,
) : (Double) -> Float {
    override fun invoke(time: Double): Float = x(centre, position, scale, time)
}
