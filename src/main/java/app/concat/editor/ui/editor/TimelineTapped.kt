/*
 * Maps a time to a Float through xOf, using the centre, playhead and scale captured at
 * construction.
 */
package app.concat.editor.ui.editor

internal class TimelineTapped(
    private val centre: Float,
    private val playhead: Double,
    private val scale: Float,
) : (Double) -> Float {
    override fun invoke(time: Double): Float = xOf(centre, playhead, scale, time)
}
