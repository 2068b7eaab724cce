/*
 * Adapts a clip-id callback to the captions model's chooseClip.
 */
package app.concat.editor.ui.editor

internal class CaptionsSheetChooseClip(
    private val captions: CaptionsViewModel,
) : (String) -> Unit {
    override fun invoke(clipId: String) = captions.chooseClip(clipId)
}
