package app.concat.editor.ui.editor

/** Labels for the main lane's actions. */
internal class MainWords(val cover: String, val muted: String, val sound: String, val addMedia: String)
