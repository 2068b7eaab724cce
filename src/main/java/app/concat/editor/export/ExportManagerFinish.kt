/*
 * Wraps publish so that any exception is logged and turned into a message. On success the message
 * is null; on failure the Uri is null and the message carries the exception text.
 */
package app.concat.editor.export

import android.net.Uri
import android.util.Log
import app.concat.editor.R

import java.io.File

/** Publishes the finished file; if that fails, the file stays in the app and the
 *  second half of the pair says so. */
internal fun ExportManager.publishOrFallback(file: File, title: String): Pair<Uri?, String?> = try {
    Pair(publish(file, title), null)
} catch (e: Exception) {
    Log.w("concat-export", "could not publish ${file.name}", e)
    Pair(null, context.getString(R.string.phoneExport_savedInAppOnly, e.message))
}
