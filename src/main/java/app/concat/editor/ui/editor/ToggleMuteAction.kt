/*
 * Binds toggleMute to one view model as a no-argument callback.
 */
package app.concat.editor.ui.editor

internal fun toggleMuteAction(
    viewModel: EditorViewModel,
): () -> Unit = viewModel::toggleMute
