/*
 * Wraps the native editor handle. The constructor roots the editor in its config and data
 * directories and hands it the ApiEvents object that receives its events; call sends one JSON
 * request and returns the JSON reply, and preview opens a live preview of a project. Each method
 * works as in Engine: callWithHandle keeps the object alive for the call and passes a cloned
 * handle, and the registered cleaner frees the native handle once destroy, close or the garbage
 * collector lets go of it. MobileError is the crate's only error type, so every call lifts a
 * failure through MobileException; which calls can fail natively is not in these files.
 */
package uniffi.concat_mobile

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Kotlin handle to the native editor, which answers the JSON protocol.
 */
public open class EditorApi: Disposable, AutoCloseable
{

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * Creates the native editor; [events] crosses as a handle that Rust keeps.
     */
    constructor(`configDir`: kotlin.String, `dataDir`: kotlin.String, `events`: ApiEvents) :
        this(
    UniffiWithHandle,
    uniffiRustCallWithError(MobileException) { _status ->
    UniffiLib.uniffi_concat_mobile_fn_constructor_editorapi_new(
        FfiConverterString.lower(`configDir`),FfiConverterString.lower(`dataDir`),FfiConverterTypeApiEvents.lower(`events`),_status)
},
    )

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable
    private val wasDestroyed = AtomicBoolean(false)
    // 1 for the object's own reference plus one per call in flight, as in Engine.
    private val callCounter = AtomicLong(1L)

    override fun destroy() {
        if (this.wasDestroyed.compareAndSet(false, true)) {
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        do {
            val count = this.callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!this.callCounter.compareAndSet(count, count + 1L))

        try {
            return block(this.uniffiCloneHandle())
        } finally {
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // A static class rather than a closure, so the cleaner does not keep `this` reachable.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            uniffiRustCall() { status ->
                UniffiLib.uniffi_concat_mobile_fn_free_editorapi(handle, status)
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        return uniffiRustCall() { status ->
    UniffiLib.uniffi_concat_mobile_fn_clone_editorapi(handle, status)
}
    }

    /**
     * Sends one protocol request and returns the reply, both JSON objects.
     */
    @Throws(MobileException::class) fun `call`(`request`: kotlin.String): kotlin.String =
        callWithHandle {
    FfiConverterString.lift(
    uniffiRustCallWithError(MobileException) { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_editorapi_call(
        it,
        FfiConverterString.lower(`request`),
        _status)
})
}

    /**
     * Opens a live preview of the project at [projectPath]; the native side returns its handle.
     */
    @Throws(MobileException::class) fun `preview`(`projectPath`: kotlin.String): Preview =
        callWithHandle {
    Preview(
    UniffiWithHandle,
    uniffiRustCallWithError(MobileException) { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_editorapi_preview(
        it,
        FfiConverterString.lower(`projectPath`),
        _status)
})
}

    public companion object

}
