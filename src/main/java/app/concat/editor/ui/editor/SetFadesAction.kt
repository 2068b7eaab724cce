/*
 * Binds setFades to one view model, forwarding both Double arguments in order.
 */
package app.concat.editor.ui.editor

internal fun setFadesAction(viewModel: EditorViewModel): (Double, Double) -> Unit =
    viewModel::setFades
