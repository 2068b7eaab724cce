package app.concat.editor.ui.theme

import androidx.compose.ui.graphics.Color

/** A clip kind's color, plus the well color used for its fill. */
data class KindColor(val color: Color, val well: Color)
