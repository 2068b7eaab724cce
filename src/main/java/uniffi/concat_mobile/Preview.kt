/*
 * Wraps a native preview handle, which draws one project into a window and plays it. The object
 * runtime is Engine's: callWithHandle keeps the object alive for each call and passes a cloned
 * handle, and the registered cleaner frees the native handle once destroy, close or the garbage
 * collector lets go of it. MobileError is the crate's only error type, so every call lifts a
 * failure through MobileException; which calls can fail natively is not in these files.
 */
package uniffi.concat_mobile

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Kotlin handle to a native preview, made by [EditorApi.preview].
 */
public open class Preview: Disposable, AutoCloseable
{

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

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
                UniffiLib.uniffi_concat_mobile_fn_free_preview(handle, status)
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        return uniffiRustCall() { status ->
    UniffiLib.uniffi_concat_mobile_fn_clone_preview(handle, status)
}
    }

    /**
     * Draws into the native [window] at the given size and [mode]; returns the engine's note on
     * the attach.
     */
    @Throws(MobileException::class) fun `attachSurface`(`window`: kotlin.ULong, `width`: kotlin.UInt, `height`: kotlin.UInt, `mode`: kotlin.String): kotlin.String =
        callWithHandle {
    FfiConverterString.lift(
    uniffiRustCallWithError(MobileException) { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_preview_attach_surface(
        it,
        FfiConverterULong.lower(`window`),
        FfiConverterUInt.lower(`width`),
        FfiConverterUInt.lower(`height`),
        FfiConverterString.lower(`mode`),
        _status)
})
}

    @Throws(MobileException::class) fun `detachSurface`() =
    callWithHandle {
    uniffiRustCallWithError(MobileException) { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_preview_detach_surface(
        it,
        _status)
}
    }

    @Throws(MobileException::class) fun `refresh`() =
    callWithHandle {
    uniffiRustCallWithError(MobileException) { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_preview_refresh(
        it,
        _status)
}
    }

    @Throws(MobileException::class) fun `play`() =
    callWithHandle {
    uniffiRustCallWithError(MobileException) { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_preview_play(
        it,
        _status)
}
    }

    @Throws(MobileException::class) fun `pause`() =
    callWithHandle {
    uniffiRustCallWithError(MobileException) { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_preview_pause(
        it,
        _status)
}
    }

    @Throws(MobileException::class) fun `seek`(`seconds`: kotlin.Double) =
    callWithHandle {
    uniffiRustCallWithError(MobileException) { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_preview_seek(
        it,
        FfiConverterDouble.lower(`seconds`),
        _status)
}
    }

    @Throws(MobileException::class) fun `position`(): kotlin.Double =
        callWithHandle {
    FfiConverterDouble.lift(
    uniffiRustCallWithError(MobileException) { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_preview_position(
        it,
        _status)
})
}

    @Throws(MobileException::class) fun `duration`(): kotlin.Double =
        callWithHandle {
    FfiConverterDouble.lift(
    uniffiRustCallWithError(MobileException) { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_preview_duration(
        it,
        _status)
})
}

    @Throws(MobileException::class) fun `isPlaying`(): kotlin.Boolean =
        callWithHandle {
    FfiConverterBoolean.lift(
    uniffiRustCallWithError(MobileException) { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_preview_is_playing(
        it,
        _status)
})
}

    @Throws(MobileException::class) fun `stats`(): Stats =
        callWithHandle {
    FfiConverterTypeStats.lift(
    uniffiRustCallWithError(MobileException) { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_preview_stats(
        it,
        _status)
})
}

    public companion object

}
