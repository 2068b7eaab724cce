/*
 * Spacing steps mostly by 4 dp, with 2 dp as the finest step.
 */
package app.concat.editor.ui.theme

import androidx.compose.ui.unit.dp

/** Spacing scale. */
object Spacing {
    val xxs = 2.dp
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val xxl = 32.dp
}
