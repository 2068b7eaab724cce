/*
 * Turns a per-item key function into an index lookup; the index must lie within items.
 */
package app.concat.editor.ui.projects

import kotlin.jvm.internal.Lambda

/** Maps a grid index to the key of the item at that index. */
internal class IndexedKeyLambda(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(items[i])
}
