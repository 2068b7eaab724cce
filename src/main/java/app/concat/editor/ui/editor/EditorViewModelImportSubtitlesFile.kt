/*
 * Brings a subtitles document in through copyIn and returns the copied file.
 */
package app.concat.editor.ui.editor

import android.net.Uri
import java.io.File

internal suspend fun EditorViewModel.importSubtitlesFile(uri: Uri): File = copyIn(uri)
