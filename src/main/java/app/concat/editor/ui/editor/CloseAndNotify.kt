/*
 * Runs closeEditor on the IO dispatcher as non-cancellable, so teardown finishes even if the
 * caller is cancelled; done runs afterward.
 */
package app.concat.editor.ui.editor

import app.concat.editor.engine.PreviewBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

suspend fun closeAndNotify(done: () -> Unit, shown: PreviewBridge?, viewModel: EditorViewModel) {
    withContext(NonCancellable + Dispatchers.IO) {
        closeEditor(shown, viewModel)
    }
    done()
}
