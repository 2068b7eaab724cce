package app.concat.editor.media

/** Key for the nearest-zoom fallback: strips of the same file, span and height share it. */
data class RangeKey(val file: String, val from: Double, val to: Double, val height: Int)
