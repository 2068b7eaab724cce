/*
 * Exposes the captions model's discard as a no-argument callback.
 */
package app.concat.editor.ui.editor

internal class CaptionsSheetDiscard(
    private val captions: CaptionsViewModel,
) : () -> Unit {
    override fun invoke() = captions.discard()
}
