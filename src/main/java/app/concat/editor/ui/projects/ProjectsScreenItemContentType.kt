/*
 * Adapts a per-card content-type function into an index-based lookup over a fixed card list.
 */
package app.concat.editor.ui.projects

@Suppress("ktlint:standard:function-naming")
internal class ProjectsScreenItemContentType(
    private val contentType: (ProjectCard) -> Any?,
    private val items: List<ProjectCard>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
