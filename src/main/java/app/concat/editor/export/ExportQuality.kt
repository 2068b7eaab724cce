/*
 * Three fixed presets. Going down the list, each has a lower CRF, a slower preset and more bits
 * per pixel, so size estimates grow.
 */
package app.concat.editor.export

import app.concat.editor.R

/** Export presets: a CRF, an encoder speed preset, the label shown for it, and the
 *  bits per pixel that [ExportChoice.estimate] sizes the output by. */
enum class ExportQuality(val crf: Int, val preset: String, val label: Int, val bitsPerPixel: Double) {
    Smaller(24, "veryfast", R.string.phoneExport_smaller, 0.06),
    Recommended(20, "medium", R.string.phoneExport_recommended, 0.11),
    Higher(17, "slow", R.string.phoneExport_higher, 0.19),
}
