/*
 * Adapts a per-item content-type function into index-based form, so an index outside items throws.
 */
package app.concat.editor.ui.settings

/** Content type of the item at an index, taken from [contentType] applied to that item. */
class ItemContentType2<T>(
	private val contentType: (T) -> Any?,
	private val items: List<T>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
