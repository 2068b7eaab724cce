package app.concat.editor.ui.editor

import androidx.compose.runtime.Composable

/** Maps a mask shape id to its label. */
internal val MaskPanelShapeLabel: @Composable (String?) -> String = { shape -> shapeLabel(shape) }
