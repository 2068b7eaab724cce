/*
 * Binds a segment index so that new text goes to editSegment at that index.
 */
package app.concat.editor.ui.editor

internal class CaptionsSheetEditSegment(
    private val captions: CaptionsViewModel,
    private val index: Int,
) : (String) -> Unit {
    override fun invoke(text: String) = captions.editSegment(index, text)
}
