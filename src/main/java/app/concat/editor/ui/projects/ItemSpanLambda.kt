/*
 * Turns a per-item span function into the index-based form that a lazy grid span callback takes.
 * The span scope is passed through unchanged.
 */
package app.concat.editor.ui.projects

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import kotlin.jvm.internal.Lambda

/** Maps a grid index to the span of the item at that index. */
private class ItemSpanLambda(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>,
) : Lambda<GridItemSpan>(2), Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Index 2 resolves items[2] and returns whatever span computes for it; an out-of-range index
     * throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
