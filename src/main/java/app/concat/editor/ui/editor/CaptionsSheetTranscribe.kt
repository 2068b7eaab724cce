/*
 * Wraps the captions model's transcribe call as a no-argument callback.
 */
package app.concat.editor.ui.editor

internal class CaptionsSheetTranscribe(
    private val captions: CaptionsViewModel,
) : () -> Unit {
    override fun invoke() = captions.transcribe()
}
