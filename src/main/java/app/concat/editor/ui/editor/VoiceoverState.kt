package app.concat.editor.ui.editor

/** Where a voiceover recording stands. */
sealed interface VoiceoverState {
  /** Nothing recording. */
  data object Idle : VoiceoverState

  /** The count-in before the first word: `3`, `2`, `1`. */
  data class CountIn(val seconds: Int) : VoiceoverState

  /** Recording now; [level] is the meter, 0..1, and [elapsed] the take's length in seconds. */
  data class Recording(val elapsed: Double, val level: Float) : VoiceoverState
}
