/*
 * The user's export settings, plus a rough size estimate built from them.
 */
package app.concat.editor.export

/** What to export, chosen at export time.
 *
 *  @param shortSide the output's short side in pixels.
 *  @param fps null means the timeline's own rate.
 *  @param quality the encoder preset. */
data class ExportChoice(
    val shortSide: Int,
    val fps: Int?,
    val quality: ExportQuality,
) {
    /** Estimated output size in bytes. */
    fun estimate(width: Int, height: Int, timelineFps: Double, duration: Double): Long {
        val (w, h) = ExportManager.sized(width, height, shortSide)
        // The timeline rate is floored at 1.0, so a zero rate cannot zero the estimate.
        val frameRate = fps?.toDouble() ?: timelineFps.coerceAtLeast(1.0)
        // For example, at 1280×720, 30 fps, Recommended (0.11) and 10 s: 30,412,800 bits, plus
        // 1,920,000 from the flat 192,000 per second, gives 32,332,800 / 8 = 4,041,600 bytes.
        return ((w.toDouble() * h * frameRate * quality.bitsPerPixel * duration + duration * 192_000.0) / 8).toLong()
    }
}
