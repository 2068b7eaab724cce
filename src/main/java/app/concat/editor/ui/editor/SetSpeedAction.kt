/*
 * Binds setSpeed to one view model; the Double passes through unchanged.
 */
package app.concat.editor.ui.editor

internal fun setSpeedAction(viewModel: EditorViewModel): (Double) -> Unit =
    viewModel::setSpeed
