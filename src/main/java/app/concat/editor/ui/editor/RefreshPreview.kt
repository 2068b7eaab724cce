/*
 * Asks the view model's current preview to refresh, or does nothing when none is set.
 */
package app.concat.editor.ui.editor

fun refreshPreview(viewModel: EditorViewModel) {
    viewModel.preview?.refresh()
}
