package app.concat.editor.ui.editor

/** What part of a clip a press would move. */
internal enum class Grip { None, Body, Corner }
