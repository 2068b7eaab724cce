/*
 * Wraps a downstream collector so that each emitted UI state is passed on as its view, which may
 * be null.
 */
package app.concat.editor.ui.editor

import app.concat.editor.api.ProjectView

import kotlinx.coroutines.flow.FlowCollector

/** Projects [EditorUi] to its [ProjectView]. */
class ProjectViewCollector(private val collector: FlowCollector<ProjectView?>) : FlowCollector<EditorUi> {
    override suspend fun emit(value: EditorUi) {
        collector.emit(value.view)
    }
}
