/*
 * Exposes the model's undo as a plain no-argument function value.
 */
package app.concat.editor.ui.editor

/** Undoes the model's last edit. */
internal class UndoAction(private val model: EditorViewModel) : () -> Unit {
    override fun invoke() = model.undo()
}
