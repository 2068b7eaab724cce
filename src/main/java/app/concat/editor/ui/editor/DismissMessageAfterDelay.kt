/*
 * Suspends the caller, then tells the model to drop its message.
 */
package app.concat.editor.ui.editor

import kotlinx.coroutines.delay

/**
 * Clears the status message after 3.5 seconds.
 */
internal suspend fun dismissMessageAfterDelay(model: EditorViewModel) {
    // If the coroutine is cancelled during this wait, the dismissal is skipped.
    delay(3_500)
    model.dismissMessage()
}
