/*
 * Adapts a per-item key function into the index-based key that a lazy list takes.
 */
package app.concat.editor.ui.settings

/** Key of the item at an index, taken from [key] applied to that item. */
class ItemKey2<T>(
	private val key: (T) -> Any,
	private val items: List<T>,
) : (Int) -> Any {
	override fun invoke(index: Int): Any = key(items[index])
}
