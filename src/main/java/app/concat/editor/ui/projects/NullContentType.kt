/*
 * One shared function that ignores its argument and returns null.
 */
package app.concat.editor.ui.projects

import kotlin.jvm.internal.Lambda

/** Default content type of a grid item: none. */
internal object NullContentType : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Nothing? = null
}
