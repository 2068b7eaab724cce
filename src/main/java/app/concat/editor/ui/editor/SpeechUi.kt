package app.concat.editor.ui.editor

/** What speaking shows: the text, the chosen voice and speed, and the progress of a run. */
data class SpeechUi(
    val text: String = "",
    val model: String? = null,
    val voice: Int? = null,
    val speed: Float = 1f,
    val running: Boolean = false,
    val stage: String = "",
    val fraction: Float = 0f,
    val error: String? = null,
)
