/*
 * Renders one catalogue grid tile per index: it picks the package, decides whether it can be
 * applied, and wires its click to selectPackageTab with the shared pending-tab state. The lazy
 * grid calls invoke once per item.
 */
package app.concat.editor.ui.editor

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.concat.editor.api.Clip
import app.concat.editor.api.PackageInfo

/**
 * Grid item content of the catalogue sheet: one package tile per entry of [items].
 */
internal class CatalogueSheetItem(
    private val items: List<PackageInfo>,
    private val clip: Clip?,
    private val shelf: Shelf,
    private val model: EditorViewModel,
    private val state: MutableState<PendingTab?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Throws if index is outside items, so the grid's item count must match items.size.
        val pkg = items[index]
        // Tiles can be applied when a clip is selected or when browsing transitions.
        val applicable = clip != null || shelf == Shelf.Transitions
        // The click lambda is rebuilt only when model or pkg changes, not on every recomposition.
        val onClick = remember(model, pkg) { { selectPackageTab(model, pkg, state) } }
        PackageTile(pkg, applicable, onClick)
    }
}
