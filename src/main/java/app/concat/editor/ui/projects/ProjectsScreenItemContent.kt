/*
 * Renders one project grid tile by index: it looks up the card, builds remembered action objects
 * binding that card to the open callback, the view model, or the shared renaming and deleting
 * states, then hands them all to ProjectTile.
 */
package app.concat.editor.ui.projects

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Suppress("ktlint:standard:function-naming")
internal class ProjectsScreenItemContent(
    private val items: List<ProjectCard>,
    private val onOpen: (String, String?) -> Unit,
    private val model: ProjectsViewModel,
    private val renaming: MutableState<ProjectCard?>,
    private val deleting: MutableState<ProjectCard?>,
) {
    @Composable
    fun LazyGridItemScope.invoke(index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val card = items[index]
        // Each tile action is remembered so it is only rebuilt when its inputs change.
        val open = remember(onOpen, card) { { onOpen(card.info.path, null) } }
        // Rename and delete are keyed on card alone; renaming and deleting are fixed for this
        // instance.
        val rename = remember(card) { { renaming.value = card } }
        val duplicate = remember(model, card) { { model.duplicate(card.info) } }
        val saveTemplate = remember(model, card) { { model.saveTemplate(card.info) } }
        val delete = remember(card) { { deleting.value = card } }
        ProjectTile(
            card = card,
            onOpen = open,
            onRename = rename,
            onDuplicate = duplicate,
            onSaveTemplate = saveTemplate,
            onDelete = delete,
        )
    }
}
