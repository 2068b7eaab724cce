/*
 * Lets an ApiEvent flow be collected straight into ExportManager.handle, one event at a time, in
 * emission order.
 */
package app.concat.editor.export

import app.concat.editor.api.ApiEvent

import kotlinx.coroutines.flow.FlowCollector

/** Hands each API event to [ExportManager.handle]. */
internal class ExportEventCollector(private val manager: ExportManager) : FlowCollector<ApiEvent> {
    override suspend fun emit(value: ApiEvent) { manager.handle(value) }
}
