/*
 * Binds setCoverFrame to one view model as a no-argument callback.
 */
package app.concat.editor.ui.editor

internal fun setCoverFrameAction(
    viewModel: EditorViewModel,
): () -> Unit = viewModel::setCoverFrame
