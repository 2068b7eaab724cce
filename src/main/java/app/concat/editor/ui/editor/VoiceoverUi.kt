/*
 * Carries the voiceover state and any failure message for the editor screen.
 */
package app.concat.editor.ui.editor

data class VoiceoverUi(
  val state: VoiceoverState = VoiceoverState.Idle,
  /** A human line when the microphone or the recorder refused — the take did not start. */
  val error: String? = null,
)
