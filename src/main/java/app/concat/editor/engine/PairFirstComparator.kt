/*
 * Orders pairs by their first value, ascending, through compareValues, ignoring the second value.
 */
package app.concat.editor.engine

/** Ascending by the first element of each pair; a null first element sorts first. */
class PairFirstComparator<T : Double?> : Comparator<Pair<T, *>> {
    override fun compare(
        a: Pair<T, *>,
        b: Pair<T, *>,
    ): Int = compareValues(a.first, b.first)
}
