/*
 * Forwards each JSON object emitted by the flow to the view model's reverses through offer.
 */
package app.concat.editor.ui.editor

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class ReversesCollector(private val viewModel: EditorViewModel) : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        viewModel.reverses.offer(value)
    }
}
