/*
 * Shuts down the editor in a fixed order: pause and release the preview, write the card, then
 * close the project.
 */
package app.concat.editor.ui.editor

import android.util.Log
import app.concat.editor.engine.PreviewBridge

/**
 * Tear down the shown preview, write the card and close the project. Failures are logged and
 * swallowed so they don't block the caller.
 */
suspend fun closeEditor(shown: PreviewBridge?, viewModel: EditorViewModel) {
    try {
        shown?.pause()
        shown?.release()
        viewModel.writeCard()
    } catch (e: Exception) {
        Log.w("concat-editor", "close failed", e)
        // A failure in the first stage returns here, so the project is not closed.
        return
    }
    try {
        viewModel.api.close(viewModel.path, true)
    } catch (e: Exception) {
        Log.w("concat-editor", "close failed", e)
    }
}
