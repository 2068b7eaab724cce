/*
 * Returns a bound reference to the given view model's redo, for use as a UI callback.
 */
package app.concat.editor.ui.editor

internal fun redoAction(viewModel: EditorViewModel): () -> Unit = viewModel::redo
