/*
 * Supplies a null content type for every list index.
 */
package app.concat.editor.ui.editor

private class CaptionsSheetItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    // No content type is set; the item is still looked up by index.
    override fun invoke(index: Int): Any? {
        // Throws IndexOutOfBoundsException for an index outside items.
        items[index]
        return null
    }
}
