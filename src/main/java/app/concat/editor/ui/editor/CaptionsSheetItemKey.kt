/*
 * Maps a list index to key(index, item); out-of-range indices throw.
 */
package app.concat.editor.ui.editor

private class CaptionsSheetItemKey(
    private val key: (Int, Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(index, items[index])
}
