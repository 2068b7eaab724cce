/*
 * Turns each UI state into its cover's string form, and emits null when either the view or its
 * cover is null.
 */
package app.concat.editor.ui.editor

import kotlinx.coroutines.flow.FlowCollector

/** Projects [EditorUi] to the text of its cover JSON, or null. */
class CoverJsonCollector<T>(private val collector: FlowCollector<String?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val view = (value as EditorUi).view
        collector.emit(view?.cover?.toString())
    }
}
