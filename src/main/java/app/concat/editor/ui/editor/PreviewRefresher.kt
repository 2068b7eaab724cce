/*
 * Does nothing while the model holds no preview bridge.
 */
package app.concat.editor.ui.editor

/** Refreshes the current preview, if there is one. */
internal class PreviewRefresher(private val model: EditorViewModel) {
    fun refresh() {
        model.preview?.refresh()
    }
}
