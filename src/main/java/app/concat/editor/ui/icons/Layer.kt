/*
 * One path of a glyph: its paint style, path data and stroke width.
 */
package app.concat.editor.ui.icons

internal class Layer(
    val paint: Paint,
    val data: String,
    val weight: Float = 2f,
)
