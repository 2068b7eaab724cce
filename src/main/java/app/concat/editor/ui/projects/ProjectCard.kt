package app.concat.editor.ui.projects

import androidx.compose.ui.graphics.ImageBitmap
import app.concat.editor.api.ProjectInfo

/** A project card's render data: the listing plus its thumbnail and duration. */
data class ProjectCard(
    val info: ProjectInfo,
    /** `null` when there is no thumbnail. */
    val thumbnail: ImageBitmap?,
    /** `null` when the duration is unknown. */
    val duration: Double?,
)
