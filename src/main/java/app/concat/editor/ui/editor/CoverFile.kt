package app.concat.editor.ui.editor

import android.net.Uri
import java.io.File

/** Brings the picked cover picture in as a local file. */
internal fun EditorViewModel.coverFile(uri: Uri): File = copyIn(uri)
