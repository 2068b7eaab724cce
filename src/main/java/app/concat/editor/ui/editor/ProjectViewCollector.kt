/*
 * Wraps a downstream collector so that each emitted UI state is passed on as its view, which may
 * be null.
 */
package app.concat.editor.ui.editor

import app.concat.editor.api.ProjectView

import kotlinx.coroutines.flow.FlowCollector

/** Projects [EditorUi] to its [ProjectView]. */
class ProjectViewCollector<T>(private val collector: FlowCollector<ProjectView?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as EditorUi).view)
    }
}
