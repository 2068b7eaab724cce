/*
 * Binds setTrackSoundMuted to one view model, forwarding a string and a Boolean.
 */
package app.concat.editor.ui.editor

internal fun setTrackSoundMutedAction(viewModel: EditorViewModel): (String, Boolean) -> Unit =
    viewModel::setTrackSoundMuted
