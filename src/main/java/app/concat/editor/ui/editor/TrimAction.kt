/*
 * Binds trim to one view model, forwarding two strings and a Double unchanged.
 */
package app.concat.editor.ui.editor

internal fun trimAction(viewModel: EditorViewModel): (String, String, Double) -> Unit =
    viewModel::trim
