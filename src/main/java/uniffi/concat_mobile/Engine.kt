/*
 * Wraps a native engine handle so Kotlin code can import videos, bind a rendering window, control
 * playback and read clips, timing, stats and video info. Every method goes through callWithHandle,
 * which raises a reference counter, passes a freshly cloned handle to one native call with a
 * status object, and lifts the result into Kotlin types. The counter starts at 1 for the object
 * itself, so destroy or close drops that count, and whichever decrement reaches zero runs the
 * registered cleaner that frees the native handle. Once that has happened, any further call throws
 * IllegalStateException.
 */
package uniffi.concat_mobile

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

@Suppress("UNUSED_PARAMETER")
/**
 * Kotlin handle to the native concat engine.
 *
 * Only the constructor, [Engine.attachSurface] and [Engine.importVideo] may fail with
 * [MobileException]; the other methods report no domain errors.
 */
public open class Engine: Disposable, AutoCloseable, EngineInterface
{

    // The withHandle marker only separates this overload from the others. Registering with the
    // cleaner means the native handle is also freed when this object becomes unreachable without
    // destroy ever being called.
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        cleanable =
            UniffiLib.CLEANER.register(
                this,
                UniffiCleanAction(handle),
            )
    }

    /**
     * This constructor can be used to instantiate a fake object.
     *
     * @param noHandle Placeholder value so we can have a constructor separate from the main one.
     */
    constructor(noHandle: NoHandle) {
        // A zero handle marks a fake object, so the clean action skips freeing it and
        // uniffiCloneHandle throws. A null cleanable makes the clean calls in destroy and
        // callWithHandle do nothing.
        handle = 0
        cleanable = null
    }

    /**
     * Creates a new native engine for [storageDir].
     */
    constructor(`storageDir`: kotlin.String) :
        this(
    UniffiWithHandle,
    uniffiRustCallWithError(MobileException) { _status ->
    UniffiLib.uniffi_concat_mobile_fn_constructor_engine_new(
        FfiConverterString.lower(`storageDir`),_status)
},
    )

    // Native calls never receive this owned handle directly; each one gets a clone from
    // uniffiCloneHandle.
    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?
    private val wasDestroyed = AtomicBoolean(false)
    // The count is 1 for the object's own reference plus one per call in flight. For example, two
    // concurrent calls raise it to 3, and destroy lowers it to 2. As the calls finish it falls to
    // 1 and then to 0, and the second call's finally block runs the cleaner.
    private val callCounter = AtomicLong(1L)

    /**
     * Returns true if this object has been destroyed.
     *
     * This is an unsafe operation and intended only for use by implementation code.
     */
    public val uniffiIsDestroyed: Boolean
        get() = wasDestroyed.get()

    // The compareAndSet ensures the initial count is dropped only once, so repeated destroy calls
    // are no-ops. If calls are still running, freeing waits for the last of them.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        // Delegating here lets `use {}` blocks release the engine.
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Reading the count and then swapping it for count + 1 retries whenever another thread
            // changed it in between.
            val count = this.callCounter.get()
            // Zero means destroy has run and the cleaner may already have freed the handle, so no
            // new call may start.
            if (count == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!this.callCounter.compareAndSet(count, count + 1L))

        try {
            // The increment above keeps the handle alive for the whole native call, even if
            // destroy runs on another thread meanwhile.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // This decrement reaches zero only when destroy ran during this call, so the
                // freeing happens here instead.
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as the object's destructor runs.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // Zero appears only for objects built with NoHandle, which have no native handle to
            // free.
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            uniffiRustCall() { status ->
                UniffiLib.uniffi_concat_mobile_fn_free_engine(handle, status)
            }
        }
    }

    /**
     * Returns a cloned native handle for passing to a native call.
     */
    fun uniffiCloneHandle(): Long {
        // Fake objects have no native engine, so any real method called on them fails here inside
        // callWithHandle.
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
    UniffiLib.uniffi_concat_mobile_fn_clone_engine(handle, status)
}
    }

    /**
     * Binds playback to the native [window] with the given size and [mode].
     */
    @Throws(MobileException::class) override fun `attachSurface`(`window`: kotlin.ULong, `width`: kotlin.UInt, `height`: kotlin.UInt, `mode`: kotlin.String): kotlin.String =
        callWithHandle {
    // A native failure surfaces as MobileException; on success the returned native string is
    // lifted into a Kotlin String.
    FfiConverterString.lift(
    uniffiRustCallWithError(MobileException) { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_engine_attach_surface(
        it,
        FfiConverterULong.lower(`window`),
        FfiConverterUInt.lower(`width`),
        FfiConverterUInt.lower(`height`),
        FfiConverterString.lower(`mode`),
        _status)
})
}
    

    /**
     * Returns the engine's clips.
     */
    override fun `clips`(): List<ClipView> =
        callWithHandle {
    // The native result is lifted into a List of ClipView.
    FfiConverterSequenceTypeClipView.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_engine_clips(
        it,
        _status)
})
}
    
    // This and the other Unit methods simply forward to native calls through callWithHandle and
    // return nothing.
    override fun `detachSurface`() =
        
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_engine_detach_surface(
        it,
        _status)
}
    }
    
    

    override fun `duration`(): kotlin.Double =
        callWithHandle {
    FfiConverterDouble.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_engine_duration(
        it,
        _status)
})
}
    

    /**
     * Imports the video at [path] and returns the engine's clips.
     */
    @Throws(MobileException::class) override fun `importVideo`(`path`: kotlin.String): List<ClipView> =
        callWithHandle {
    // Unlike clips, a failed import throws MobileException instead of returning a list.
    FfiConverterSequenceTypeClipView.lift(
    uniffiRustCallWithError(MobileException) { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_engine_import_video(
        it,
        FfiConverterString.lower(`path`),
        _status)
})
}
    

    override fun `isPlaying`(): kotlin.Boolean =
        callWithHandle {
    FfiConverterBoolean.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_engine_is_playing(
        it,
        _status)
})
}
    
    override fun `pause`() =
        
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_engine_pause(
        it,
        _status)
}
    }
    
    
    override fun `play`() =
        
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_engine_play(
        it,
        _status)
}
    }
    
    

    override fun `position`(): kotlin.Double =
        callWithHandle {
    FfiConverterDouble.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_engine_position(
        it,
        _status)
})
}
    

    override fun `projectPath`(): kotlin.String =
        callWithHandle {
    FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_engine_project_path(
        it,
        _status)
})
}
    
    override fun `resetStats`() =
        
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_engine_reset_stats(
        it,
        _status)
}
    }
    
    
    // The seconds value is passed on unchanged as a Double, and no range check happens on the
    // Kotlin side.
    override fun `seek`(`seconds`: kotlin.Double) =
        
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_engine_seek(
        it,
        FfiConverterDouble.lower(`seconds`),
        _status)
}
    }
    
    

    override fun `stats`(): Stats =
        callWithHandle {
    // The native result is lifted into a Stats value; resetStats is the matching call that clears
    // it natively.
    FfiConverterTypeStats.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_engine_stats(
        it,
        _status)
})
}
    

    override fun `video`(): VideoInfo =
        callWithHandle {
    FfiConverterTypeVideoInfo.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_concat_mobile_fn_method_engine_video(
        it,
        _status)
})
}

    
    // The empty companion gives callers a place to attach extension members such as
    // Engine.someFactory().
    public companion object
    
}
