/*
 * Gets a File for an overlay URI through the view model's copyIn.
 */
package app.concat.editor.ui.editor

import android.net.Uri
import java.io.File

internal fun copyOverlayFile(viewModel: EditorViewModel, uri: Uri): File {
    return viewModel.copyIn(uri)
}
