/*
 * Binds setOpacity to one view model; the Double passes through unchanged.
 */
package app.concat.editor.ui.editor

internal fun setOpacityAction(
    viewModel: EditorViewModel,
): (Double) -> Unit = viewModel::setOpacity
