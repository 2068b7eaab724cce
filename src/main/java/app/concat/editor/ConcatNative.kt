/*
 * Loads the native library on first access to ConcatNative, before any of its JNI functions can
 * run.
 */
package app.concat.editor

import android.content.Context
import android.view.Surface

/** JNI entry points into the native library. */
object ConcatNative {
    init { System.loadLibrary("concat_mobile") }

    @JvmStatic
    external fun init(context: Context, files: String)

    @JvmStatic
    external fun windowFromSurface(surface: Surface): Long
}
