/*
 * The full catalogue browser, a bottom sheet with one tab per shelf and an adjust tab. A shelf tab
 * lists every package of its kinds in a grid, narrowed by a search over name, category and
 * description. A tap applies the package to the selected clip (on the transitions shelf, at the
 * clip or the playhead) and leaves a pending tab, so the sheet turns to the adjust tab once the clip
 * carries the new link. The adjust tab lists the selected clip's links, each with a remove button
 * and a live slider per numeric parameter.
 */
package app.concat.editor.ui.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.concat.editor.R
import app.concat.editor.api.Clip
import app.concat.editor.api.PackageInfo
import app.concat.editor.ui.components.ChoiceChip
import app.concat.editor.ui.components.ConcatIcon
import app.concat.editor.ui.components.GhostButton
import app.concat.editor.ui.components.PanelLabel
import app.concat.editor.ui.icons.ConcatIcons
import app.concat.editor.ui.theme.ConcatColors
import app.concat.editor.ui.theme.ConcatType
import app.concat.editor.ui.theme.Radii
import app.concat.editor.ui.theme.Spacing

/** A tab switch waiting on an edit: the adjust tab opens once the clip carries [packageId]. */
internal data class PendingTab(val packageId: String)

/** Applies [pkg] through the editor and leaves the adjust tab pending on it. */
internal fun selectPackageTab(model: EditorViewModel, pkg: PackageInfo, state: MutableState<PendingTab?>) {
    model.applyPackage(pkg.kind, pkg.id, pkg.name)
    state.value = PendingTab(pkg.id)
}

/**
 * The catalogue sheet. [shelf] and [adjust] pick the tab and are written back when the user
 * switches; [onDismiss] closes the sheet.
 */
@Composable
fun CatalogueSheet(
    shelf: MutableState<Shelf>,
    adjust: MutableState<Boolean>,
    catalogue: CatalogueViewModel,
    model: EditorViewModel,
    onDismiss: () -> Unit,
) {
    val cat by catalogue.ui.collectAsStateWithLifecycle()
    val ui by model.ui.collectAsStateWithLifecycle()
    val clip = ui.view?.clip(ui.selected)
    val pending = remember { mutableStateOf<PendingTab?>(null) }
    var query by remember { mutableStateOf("") }

    LaunchedEffect(Unit) { catalogue.load() }
    // The pick lands asynchronously; the tab turns once the clip's chains hold the package.
    LaunchedEffect(clip, pending.value) {
        val wanted = pending.value ?: return@LaunchedEffect
        if (clip != null && (clip.videoEffects + clip.filters).any { it.id == wanted.packageId }) {
            pending.value = null
            adjust.value = true
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = ConcatColors.launchPanel) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = Spacing.lg).padding(bottom = Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            ) {
                Shelf.entries.forEach { s ->
                    ChoiceChip(stringResource(s.title), !adjust.value && shelf.value == s, { shelf.value = s; adjust.value = false })
                }
                ChoiceChip(stringResource(R.string.common_adjust), adjust.value, { adjust.value = true })
            }
            if (adjust.value) {
                AdjustTab(clip, catalogue, model)
            } else {
                SearchField(query) { query = it }
                // The search is case-blind and matches any part of the name, category or description.
                val items = cat.packages
                    .filter { it.kind in kinds(shelf.value, clip) }
                    .filter { pkg -> listOf(pkg.name, pkg.category, pkg.description).any { it.contains(query.trim(), ignoreCase = true) } }
                when {
                    !cat.loaded -> PanelLabel(stringResource(R.string.phoneCommon_loading))
                    cat.error != null -> PanelLabel(cat.error ?: "")
                    items.isEmpty() -> PanelLabel(stringResource(R.string.phoneCatalogue_nothingMatches))
                    clip == null && shelf.value != Shelf.Transitions -> PanelLabel(stringResource(R.string.phoneCatalogue_selectToApply))
                }
                val item = CatalogueSheetItem(items, clip, shelf.value, model, pending)
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(96.dp),
                    modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                    verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    items(items.size, key = { items[it].id }) { index -> item(this, index) }
                }
            }
        }
    }
}

/** The search line over the grid, with its placeholder shown while it is empty. */
@Composable
private fun SearchField(query: String, onQuery: (String) -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Radii.md)).background(ConcatColors.launchField).padding(Spacing.sm),
    ) {
        ConcatIcon(ConcatIcons.search, color = ConcatColors.fgMuted, size = 18.dp)
        Box(Modifier.padding(start = Spacing.sm).weight(1f)) {
            if (query.isEmpty()) Text(stringResource(R.string.phoneCatalogue_search), style = ConcatType.body, color = ConcatColors.fgDim)
            BasicTextField(
                value = query,
                onValueChange = onQuery,
                singleLine = true,
                textStyle = ConcatType.body.copy(color = ConcatColors.fg),
                cursorBrush = SolidColor(ConcatColors.accent),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** One grid tile: the package name over its category, dimmed and inert when it can't be applied. */
@Composable
internal fun PackageTile(pkg: PackageInfo, applicable: Boolean, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radii.md))
            .background(ConcatColors.launchRaised)
            .clickable(enabled = applicable, onClick = onClick)
            .alpha(if (applicable) 1f else 0.4f)
            .padding(Spacing.sm),
    ) {
        Text(pkg.name, style = ConcatType.label, color = ConcatColors.fg, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(pkg.category, style = ConcatType.caption, color = ConcatColors.fgMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The selected clip's links (audio filters first), each with its remove button and sliders. */
@Composable
private fun ColumnScope.AdjustTab(clip: Clip?, catalogue: CatalogueViewModel, model: EditorViewModel) {
    val links = clip?.let { c ->
        c.filters.mapIndexed { i, e -> Triple("filters", i, e) } + c.videoEffects.mapIndexed { i, e -> Triple("videoEffects", i, e) }
    }.orEmpty()
    when {
        clip == null -> PanelLabel(stringResource(R.string.phoneCatalogue_selectToAdjust))
        links.isEmpty() -> PanelLabel(stringResource(R.string.phoneCatalogue_nothingApplied))
        else -> Column(
            Modifier.fillMaxWidth().heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            links.forEach { (group, index, link) ->
                val meta = catalogue.find(link.id)
                val knobs = meta?.params?.filter { it.type == "float" || it.type == "int" }.orEmpty()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(meta?.name ?: link.id, style = ConcatType.heading, color = ConcatColors.fg, modifier = Modifier.weight(1f))
                    GhostButton(stringResource(R.string.common_remove), onClick = { model.removeLink(clip.id, group, index) }, height = 32.dp)
                }
                if (meta == null || knobs.isEmpty()) PanelLabel(stringResource(R.string.phoneCatalogue_nothingToAdjust))
                else knobs.forEach { p -> LinkStrength(clip, group, index, link, meta, p, model) }
            }
        }
    }
}
