/*
 * Identifies a strip by file, time span, count and height; range drops count.
 */
package app.concat.editor.media

data class StripKey(val file: String, val from: Double, val to: Double, val count: Int, val height: Int) {
    val range get() = RangeKey(file, from, to, height)
}
