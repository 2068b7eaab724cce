/*
 * Forwards a picked style id to the captions model's chooseStyle.
 */
package app.concat.editor.ui.editor

internal class CaptionsSheetChooseStyle(
    private val captions: CaptionsViewModel,
) : (String) -> Unit {
    override fun invoke(styleId: String) = captions.chooseStyle(styleId)
}
