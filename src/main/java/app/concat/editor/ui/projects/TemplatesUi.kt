package app.concat.editor.ui.projects

import app.concat.editor.api.TemplateCard

/** UI state for the Templates list. */
data class TemplatesUi(
    val loading: Boolean = true,
    val templates: List<TemplateCard> = emptyList(),
    /** The template currently being made, `null` when idle. */
    val making: String? = null,
    /** An inline failure message, `null` when fine. */
    val message: String? = null,
)
