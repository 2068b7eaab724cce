/*
 * Binds resetCover to one view model as a no-argument callback.
 */
package app.concat.editor.ui.editor

internal fun resetCoverAction(
    viewModel: EditorViewModel,
): () -> Unit = viewModel::resetCover
