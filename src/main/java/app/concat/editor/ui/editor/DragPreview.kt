package app.concat.editor.ui.editor

/** Preview of a clip being dragged: its target start, duration and row, plus the time it snapped to, if any. */
internal data class DragPreview(val clipId: String, val start: Double, val duration: Double,
                       val row: Int,
                       val snappedAt: Double?)
