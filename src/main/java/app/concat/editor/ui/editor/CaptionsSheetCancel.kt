/*
 * Wraps the captions model's cancel call as a no-argument callback.
 */
package app.concat.editor.ui.editor

internal class CaptionsSheetCancel(
    private val captions: CaptionsViewModel,
) : () -> Unit {
    override fun invoke() = captions.cancel()
}
