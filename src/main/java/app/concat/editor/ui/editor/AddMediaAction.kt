/*
 * Gives a no-argument callback that passes the multi-Uri visual media picker launcher to addMedia
 * on each call.
 */
package app.concat.editor.ui.editor

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest

internal fun addMediaAction(
    pickVisual: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
): () -> Unit = { addMedia(pickVisual) }
