/*
 * Binds setBackground to one view model, forwarding the JSONObject as given.
 */
package app.concat.editor.ui.editor

import org.json.JSONObject

internal fun setBackgroundAction(
    viewModel: EditorViewModel,
): (JSONObject) -> Unit = viewModel::setBackground
