/*
 * Binds move to one view model, forwarding a string, a Double and a LaneTarget.
 */
package app.concat.editor.ui.editor

internal fun moveAction(
    viewModel: EditorViewModel,
): (String, Double, LaneTarget) -> Unit = viewModel::move
