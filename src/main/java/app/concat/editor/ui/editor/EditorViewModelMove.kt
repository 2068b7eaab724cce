/*
 * Moves one clip to time at on the target lane: an existing track takes a plain move, while NewTop
 * and NewBottom create a track, passing true only for NewBottom.
 */
package app.concat.editor.ui.editor

import app.concat.editor.api.Commands
import app.concat.editor.api.ProjectView

internal suspend fun EditorViewModel.move(
  target: LaneTarget,
  clipId: String,
  at: Double,
): ProjectView = when (target) {
  is LaneTarget.Existing -> apply(Commands.moveClips(listOf(Triple(clipId, at, target.trackId))))
  LaneTarget.NewTop, LaneTarget.NewBottom ->
    apply(Commands.moveClipsToNewTrack(listOf(clipId to at), target == LaneTarget.NewBottom))
}
