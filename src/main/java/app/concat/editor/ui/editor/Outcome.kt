package app.concat.editor.ui.editor

/** How a press on one clip turned out. */
internal enum class Outcome { Tap, Pan, LongPress }
