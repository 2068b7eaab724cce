/*
 * Hands out onReverse as a function reference for callers that deliver JSON objects.
 */
package app.concat.editor.ui.editor

import org.json.JSONObject

internal fun EditorViewModel.reverseHandler(): (JSONObject) -> Unit = ::onReverse
