package app.concat.editor.ui.editor

/**
 * One style card's look preview: its [path] plus its accessibility [label].
 */
private class CardLook(
    val label: Int,
    val path: String,
)
