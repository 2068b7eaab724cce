/*
 * Turns each UI state into its cover's string form, and emits null when either the view or its
 * cover is null.
 */
package app.concat.editor.ui.editor

import kotlinx.coroutines.flow.FlowCollector

/** Projects [EditorUi] to the text of its cover JSON, or null. */
class CoverJsonCollector(private val collector: FlowCollector<String?>) : FlowCollector<EditorUi> {
    override suspend fun emit(value: EditorUi) {
        val view = value.view
        collector.emit(view?.cover?.toString())
    }
}
