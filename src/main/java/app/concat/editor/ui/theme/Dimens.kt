/*
 * Holds fixed dp sizes for timeline lanes and shell rows.
 */
package app.concat.editor.ui.theme

import androidx.compose.ui.unit.dp

/** Layout dimensions for the timeline lanes and the shell rows. */
object Dimens {
    // Timeline lanes
    val mainTrack = 56.dp
    val overlayLane = 32.dp
    val emptyLane = 20.dp
    val ruler = 28.dp

    // Shell rows
    val topBar = 48.dp
    val transport = 44.dp
    val toolbar = 72.dp

    /**
     * This is a unitless fraction, not a dp value.
     */
    const val PREVIEW_SHARE = 0.42f
}
