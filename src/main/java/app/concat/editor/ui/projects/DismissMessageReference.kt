/*
 * Wraps a bound ProjectsViewModel as a no-argument function; invoking it calls dismissMessage on
 * that receiver.
 */
package app.concat.editor.ui.projects

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissMessageReference(boundReceiver: Any) : FunctionReferenceImpl(0, boundReceiver, ProjectsViewModel::class.java, "dismissMessage", "dismissMessage()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as ProjectsViewModel).dismissMessage()
    }
}
