/*
 * Output size presets; each width and height reduce to its label, e.g. 1080x1350 is 4:5.
 */
package app.concat.editor.ui.editor

/** Aspect presets. */
enum class AspectChoice(val label: String, val width: Int, val height: Int) {
    Portrait("9:16", 1080, 1920),
    Landscape("16:9", 1920, 1080),
    Square("1:1", 1080, 1080),
    Feed("4:5", 1080, 1350),
    Classic("3:4", 1080, 1440),
    Cinema("21:9", 2520, 1080),
}
