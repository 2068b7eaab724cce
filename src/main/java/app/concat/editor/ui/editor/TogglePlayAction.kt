/*
 * Adapts the model's togglePlay into a no-argument function object, invoking it on the bound
 * receiver.
 */
package app.concat.editor.ui.editor

internal class TogglePlayAction(private val receiver: EditorViewModel) : () -> Unit {
    override fun invoke() {
        receiver.togglePlay()
    }
}
