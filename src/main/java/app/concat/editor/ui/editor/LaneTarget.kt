/*
 * Names where a dragged clip lands, either an existing lane or a new lane at one edge.
 */
package app.concat.editor.ui.editor

/** Where a drag aims: an existing lane by track id, or a new lane
 * at the top or the bottom. */
sealed interface LaneTarget {
    data object NewTop : LaneTarget
    data object NewBottom : LaneTarget
    /**
     * Matches lanes by track id, not by row index.
     */
    data class Existing(val trackId: String) : LaneTarget
}
