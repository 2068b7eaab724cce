/*
 * Gets a File for an import URI through the view model's copyIn.
 */
package app.concat.editor.ui.editor

import android.net.Uri
import java.io.File

internal fun copyImportFile(viewModel: EditorViewModel, uri: Uri): File {
    return viewModel.copyIn(uri)
}
