/*
 * Returns a bound reference to toggleKeyframe, so each call acts on that view model.
 */
package app.concat.editor.ui.editor

internal fun toggleKeyframeAction(viewModel: EditorViewModel): () -> Unit =
    viewModel::toggleKeyframe
