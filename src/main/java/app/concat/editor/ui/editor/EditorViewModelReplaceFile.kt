/*
 * Brings a replacement file in through copyIn and returns the copied file.
 */
package app.concat.editor.ui.editor

import android.net.Uri
import java.io.File

internal suspend fun EditorViewModel.replaceFile(uri: Uri): File = copyIn(uri)
