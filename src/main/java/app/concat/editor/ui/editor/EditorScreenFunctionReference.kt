/*
 * Adapts the model's togglePlay into a no-argument function object, invoking it on the bound
 * receiver.
 */
package app.concat.editor.ui.editor

import kotlin.jvm.internal.FunctionReferenceImpl

internal class EditorScreenFunctionReference(receiver: Any) : FunctionReferenceImpl(0, receiver, EditorViewModel::class.java, "togglePlay", "togglePlay()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as EditorViewModel).togglePlay()
    }
}
