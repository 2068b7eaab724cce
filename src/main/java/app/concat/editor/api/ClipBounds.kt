package app.concat.editor.api

/// Clip bounds: size and offset.
data class ClipBounds(val width: Double, val height: Double, val offsetX: Double, val offsetY: Double)
