package app.concat.editor.api

/** A caption-style card. */
data class CaptionStyleCard(
    val id: String,
    val name: String,
    val nameKey: String?,
    val preview: String?,
    val frames: List<CaptionCardFrame> = emptyList(),
    val motion: String? = null,
    val motionSeconds: Double = 0.0,
)
