/*
 * Maps screen y positions onto an ordered top-to-bottom list of lane rows, with the gap widening
 * each row's hit band.
 */
package app.concat.editor.ui.editor

/** The lane bands of the timeline, in screen coordinates. */
internal class LaneLayout(val rows: List<LaneRow>, val gap: Float) {
    /**
     * An empty layout reports 0 for both top and bottom.
     */
    val top: Float get() = rows.firstOrNull()?.top ?: 0f
    val bottom: Float get() = rows.lastOrNull()?.bottom ?: 0f

    /** Which row a screen y lands in: -1 above the first row,
     * rows.size well below the last. */
    fun rowAt(y: Float): Int {
        if (rows.isEmpty()) return 0
        // A y within one gap above the first row still counts as row 0.
        if (y < top - gap) return -1
        // Each row also claims half the gap below its bottom edge.
        rows.forEachIndexed { i, row ->
            if (y < row.bottom + gap / 2f) return i
        }
        // With bottom 300 and gap 10, a y above 332 gives rows.size, and 300 to 332 gives the last
        // index.
        return if (y > bottom + gap * 2 + 12f) rows.size else rows.lastIndex
    }

    /**
     * Returns -1 when no row has this track id.
     */
    fun rowOfTrack(trackId: String) = rows.indexOfFirst { it.trackId == trackId }

    /**
     * Null when no row is flagged main; otherwise the first such row.
     */
    val main: LaneRow? get() = rows.firstOrNull { it.main }
}
