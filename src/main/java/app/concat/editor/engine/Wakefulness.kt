/*
 * One process-wide boolean flow, false until something sets it.
 */
package app.concat.editor.engine

import kotlinx.coroutines.flow.MutableStateFlow

/** One answer to "should the screen stay on." */
object Wakefulness {
    val held = MutableStateFlow(false)
}
