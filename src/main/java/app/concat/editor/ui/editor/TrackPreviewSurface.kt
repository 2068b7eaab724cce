/*
 * Keeps the model in step with one preview surface's lifetime by reporting its starting size at
 * once, then registering callbacks for later resizes and for destruction.
 */
package app.concat.editor.ui.editor

import android.view.Surface
import androidx.compose.foundation.AndroidExternalSurface
import androidx.compose.foundation.SurfaceCoroutineScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Binds the model to the preview [Surface]: the initial attach happens on entry, and later size
 * changes and destruction of the surface are forwarded to the model.
 */
internal suspend fun trackPreviewSurface(
    scope: SurfaceCoroutineScope,
    model: EditorViewModel,
    surface: Surface,
    width: Int,
    height: Int,
) {
    // The starting size goes to the model before any callback is registered.
    model.surfaceChanged(surface, width, height)
    with(scope) {
        // Inside this callback, this is the surface, passed on with the new size.
        surface.onChanged { newWidth, newHeight ->
            model.surfaceChanged(this, newWidth, newHeight)
        }
        surface.onDestroyed { model.surfaceDestroyed() }
    }
}

/** The preview's surface: each surface it makes lives as [trackPreviewSurface] says. */
@Composable
internal fun PreviewSurface(model: EditorViewModel, modifier: Modifier = Modifier) {
    AndroidExternalSurface(modifier) {
        onSurface { surface, width, height -> trackPreviewSurface(this, model, surface, width, height) }
    }
}
