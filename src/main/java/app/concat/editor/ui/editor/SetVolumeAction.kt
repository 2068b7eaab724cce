/*
 * Binds setVolume to one view model; the Double passes through unchanged.
 */
package app.concat.editor.ui.editor

internal fun setVolumeAction(
    viewModel: EditorViewModel,
): (Double) -> Unit = viewModel::setVolume
