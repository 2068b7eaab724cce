package app.concat.editor.ui.editor

import android.graphics.Bitmap
import app.concat.editor.api.ClipBounds
import app.concat.editor.api.ProjectView
import app.concat.editor.api.ShapeCard

/**
 * The editor screen's state: the current [view], interaction and playback flags, and the [cover]
 * image.
 */
data class EditorUi(
    val view: ProjectView? = null,
    /** Id of the selected item, if any. */
    val selected: String? = null,
    val position: Double = 0.0,
    val playing: Boolean = false,
    val previewSlower: Boolean = false,
    val busy: Boolean = false,
    val message: String? = null,
    val reversing: Pair<String, Float>? = null,
    /** Bounds keyed by id. */
    val bounds: Map<String, ClipBounds> = emptyMap(),
    val stickers: List<ShapeCard> = emptyList(),
    val cover: Bitmap? = null,
)
