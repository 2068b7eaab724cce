package app.concat.editor.ui.editor

/** Which menu level is showing. */
internal enum class Menu { Root, Audio, Text }
