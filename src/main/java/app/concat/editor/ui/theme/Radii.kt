/*
 * Corner radii step from xs to xl, each larger than the last.
 */
package app.concat.editor.ui.theme

import androidx.compose.ui.unit.dp

/** Corner radii. */
object Radii {
    val xs = 4.dp
    val sm = 6.dp
    val md = 10.dp
    val lg = 14.dp
    val xl = 20.dp
}
