/*
 * Each label is its width:height ratio; for example, 1080 by 1920 reduces to 9:16.
 */
package app.concat.editor.ui.projects

/** The three aspect choices with their pixel sizes. */
enum class Aspect(
    val label: String,
    val width: Int,
    val height: Int,
) {
    Portrait("9:16", 1080, 1920),
    Landscape("16:9", 1920, 1080),
    Square("1:1", 1080, 1080),
}
