package app.concat.editor.api

/** One frame of a caption-style card: a base asset, an optional word and an optional focus list. */
data class CaptionCardFrame(
    val base: String,
    val word: String?,
    val focus: List<Float>?,
)
