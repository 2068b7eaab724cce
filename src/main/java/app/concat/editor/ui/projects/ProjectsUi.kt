package app.concat.editor.ui.projects

/** UI state for the Recents home. */
data class ProjectsUi(
    val projects: List<ProjectCard> = emptyList(),
    val loading: Boolean = true,
    /** An inline failure message, `null` when fine. */
    val message: String? = null,
    val fake: Boolean = false,
)
