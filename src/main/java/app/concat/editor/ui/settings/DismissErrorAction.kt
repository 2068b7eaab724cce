/*
 * Wraps a ModelStore as a no-argument function that dismisses its error.
 */
package app.concat.editor.ui.settings

import app.concat.editor.models.ModelStore

/** Bound reference to [ModelStore.dismissError]. */
internal class DismissErrorAction(private val store: ModelStore) : () -> Unit {
	override fun invoke() = store.dismissError()
}
