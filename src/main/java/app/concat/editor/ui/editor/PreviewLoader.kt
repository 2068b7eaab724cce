/*
 * Builds a preview bridge from the model's engine and path, then refreshes it before returning it.
 */
package app.concat.editor.ui.editor

import app.concat.editor.engine.PreviewBridge

/** Opens the preview bridge for the edited project and refreshes it once. */
internal class PreviewLoader(private val model: EditorViewModel) {
    fun load(): PreviewBridge =
        model.api.engine.preview(model.path).also { it.refresh() }
}
