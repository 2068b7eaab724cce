package app.concat.editor.ui.editor

import app.concat.editor.api.ProjectView

/** Everything a tool panel is allowed to do. */
internal class ToolActions(
  val openPanel: (Panel?) -> Unit,
  val setMenu: (Menu) -> Unit,
  val deselect: () -> Unit,
  val addMedia: () -> Unit,
  val addOverlay: () -> Unit,
  val addAudio: () -> Unit,
  val replace: (defaultToText: Boolean) -> Unit,
  val reversing: Pair<String, Float>?,
  val view: ProjectView?,
  val selectMain: () -> Unit,
  val split: () -> Unit,
  val catalogue: (Shelf, Boolean) -> Unit,
  val model: EditorViewModel,
)
