/*
 * Gives a no-argument callback that passes the multi-Uri visual media picker launcher to addMedia
 * on each call.
 */
package app.concat.editor.ui.editor

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

internal fun addMediaAction(
    pickVisual: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
): () -> Unit = { addMedia(pickVisual) }

/** Opens the photo picker for pictures and videos on [pickVisual]. */
internal fun addMedia(pickVisual: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>) =
    pickVisual.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))

/**
 * Adds media through the [pickVisual] launcher.
 * Adapts the visual-media picker launcher into a no-argument callback; invoking it passes the
 * launcher on to addMedia.
 */
internal class AddMediaAction(
    private val pickVisual: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
) : () -> Unit {
    override fun invoke() = addMedia(pickVisual)
}
