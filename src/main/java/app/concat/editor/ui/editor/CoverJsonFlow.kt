/*
 * Wraps each downstream collector in a CoverJsonCollector, so every upstream state emits its cover
 * text, with repeated values included.
 */
package app.concat.editor.ui.editor

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the UI state flow to the text of its cover JSON. */
class CoverJsonFlow(private val upstream: Flow<EditorUi>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(CoverJsonCollector(collector))
    }
}
