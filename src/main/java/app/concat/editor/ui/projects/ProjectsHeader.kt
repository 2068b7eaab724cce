/*
 * Builds the header grid item with a title, a project count read from ui, and a button that
 * switches search mode. The searching and query states are owned by the caller and written here.
 * Turning search off also clears query, so reopening search starts from empty text.
 */
package app.concat.editor.ui.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.concat.editor.R
import app.concat.editor.ui.components.IconAction
import app.concat.editor.ui.icons.ConcatIcons
import app.concat.editor.ui.theme.ConcatColors
import app.concat.editor.ui.theme.ConcatType
import app.concat.editor.ui.theme.Spacing

internal fun ProjectsHeader(
    searching: MutableState<Boolean>,
    query: MutableState<String>,
    ui: State<ProjectsUi>,
    onOpenSettings: () -> Unit,
): @Composable LazyGridItemScope.() -> Unit = {
    Row(
        modifier = Modifier.padding(top = Spacing.sm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.phoneProjects_projects), color = ConcatColors.fg, style = ConcatType.title)
        // The count is hidden when there are no projects. The two leading spaces set it apart from
        // the title, so three projects show "  3".
        if (ui.value.projects.isNotEmpty()) Text("  ${ui.value.projects.size}", color = ConcatColors.fgDim, style = ConcatType.label)
        // This weighted spacer takes all leftover width, which pushes the settings and search
        // buttons to the row's end.
        Spacer(Modifier.weight(1f))
        // The way to the settings screen; the icon set has no gear.
        IconAction(ConcatIcons.chevronRight, stringResource(R.string.common_settings), onOpenSettings, iconSize = 20.dp)
        // The icon and its description both follow searching: close with the stop-searching label
        // while active, and search otherwise.
        IconAction(if (searching.value) ConcatIcons.close else ConcatIcons.search, stringResource(if (searching.value) R.string.phoneProjects_stopSearching else R.string.phoneCommon_search), {
            searching.value = !searching.value
            // This runs after the flip, so query is cleared only when search has just been
            // switched off.
            if (!searching.value) query.value = ""
        }, iconSize = 20.dp)
    }
}
