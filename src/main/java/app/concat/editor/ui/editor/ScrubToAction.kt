/*
 * Binds scrubTo to one view model; the Double argument passes straight through.
 */
package app.concat.editor.ui.editor

internal fun scrubToAction(
    viewModel: EditorViewModel,
): (Double) -> Unit = viewModel::scrubTo
