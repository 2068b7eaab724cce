/*
 * Adapts the visual-media picker launcher into a no-argument callback; invoking it passes the
 * launcher on to addMedia.
 */
package app.concat.editor.ui.editor

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest

/** Adds media through the [pickVisual] launcher. */
internal class AddMediaAction(
    private val pickVisual: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
) : () -> Unit {
    override fun invoke() = addMedia(pickVisual)
}
