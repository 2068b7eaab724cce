/*
 * Sorts JSON objects by their start number, largest first; getDouble throws when start is missing.
 */
package app.concat.editor.engine

import org.json.JSONObject

/** Highest start first. */
class StartDescendingComparator : Comparator<JSONObject> {
    override fun compare(
        a: JSONObject,
        b: JSONObject,
    ): Int = b.getDouble("start").compareTo(a.getDouble("start"))
}
