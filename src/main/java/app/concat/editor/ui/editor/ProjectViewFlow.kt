/*
 * Collecting wraps the downstream collector in a ProjectViewCollector, so every upstream EditorUi
 * emission yields its view, with repeated values included.
 */
package app.concat.editor.ui.editor

import app.concat.editor.api.ProjectView

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the UI state flow to its project view. */
class ProjectViewFlow(private val upstream: Flow<EditorUi>) : Flow<ProjectView?> {
    override suspend fun collect(collector: FlowCollector<ProjectView?>) {
        upstream.collect(ProjectViewCollector(collector))
    }
}
