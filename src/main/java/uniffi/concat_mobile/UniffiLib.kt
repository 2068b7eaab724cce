/*
 * Binds the concat_mobile native library through JNA direct mapping and declares every native
 * entry point the Kotlin side can call. Native objects are reached through Long handles: the
 * constructors and editorapi_preview return one, method functions take it as ptr, clone functions
 * return another and free functions release it. Path, mode and request arguments and most results
 * travel as serialized RustBuffer values. Each call that can fail takes a UniffiRustCallStatus
 * that the native side fills in for the caller to check. Asynchronous results use the rust_future
 * family, which has one poll, cancel, free and complete function per result type.
 */
package uniffi.concat_mobile

import com.sun.jna.Native

/**
 * Holding the bindings in a Kotlin object means its initializer runs once, on first access, so the
 * library is linked and the callbacks registered exactly once.
 */
internal object UniffiLib {
    /**
     * Kotlin's default lazy is synchronized, so UniffiCleaner.create runs at most once, on first
     * use, even when several threads reach this together.
     */
    internal val CLEANER: UniffiCleaner by lazy {
        UniffiCleaner.create()
    }

    // Binds the external functions below to the native library and registers the callback vtables.
    init {
        // Direct mapping links each external function declared here to the library symbol of the
        // same name, and none of them can be called until this has run. That is why it comes
        // before the three register calls, which receive this object. The library checks run
        // once, first.
        IntegrityCheckingUniffiLib.ensureInitialized()
        Native.register(UniffiLib::class.java, findLibraryName("concat_mobile"))
        uniffiCallbackInterfaceApiEvents.register(this)
        uniffiCallbackInterfaceKeepAwake.register(this)
        uniffiCallbackInterfacePhoneVoice.register(this)
    }

    /**
     * The empty body is enough: touching any member of a Kotlin object first runs its initializer,
     * so the first call loads the library and registers the vtables, and later calls do nothing.
     */
    internal fun ensureInitialized() {
    }

    /**
     * Each clone returns a new Long handle of the same kind as the one passed in, and that handle
     * is released by its own call to the matching free function.
     */
    external fun uniffi_concat_mobile_fn_clone_editorapi(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    external fun uniffi_concat_mobile_fn_clone_preview(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    external fun uniffi_concat_mobile_fn_clone_engine(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    /**
     * After a free call, the handle must not be passed to any other function.
     */
    external fun uniffi_concat_mobile_fn_free_editorapi(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_concat_mobile_fn_free_preview(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_concat_mobile_fn_free_engine(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * configDir and dataDir arrive serialized in RustBuffer values and events as a Long handle;
     * the Long result is what clone_editorapi, free_editorapi and the editorapi methods take.
     */
    external fun uniffi_concat_mobile_fn_constructor_editorapi_new(
        `configDir`: RustBuffer.ByValue,
        `dataDir`: RustBuffer.ByValue,
        `events`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    /**
     * The request goes in serialized and the response comes back in a new RustBuffer, which the
     * caller owns and must release through ffi_concat_mobile_rustbuffer_free after reading it.
     */
    external fun uniffi_concat_mobile_fn_method_editorapi_call(
        `ptr`: Long,
        `request`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Returns a Long handle of the kind clone_preview, free_preview and the preview methods take,
     * rather than a serialized value.
     */
    external fun uniffi_concat_mobile_fn_method_editorapi_preview(
        `ptr`: Long,
        `projectPath`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    /**
     * storageDir arrives serialized; the Long result is the ptr the engine methods below take and
     * the handle clone_engine and free_engine accept.
     */
    external fun uniffi_concat_mobile_fn_constructor_engine_new(
        `storageDir`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    /**
     * window crosses as a raw Long, width and height as 32-bit Int, and mode serialized. The
     * result is a RustBuffer, so attaching yields a value besides the status.
     */
    external fun uniffi_concat_mobile_fn_method_engine_attach_surface(
        `ptr`: Long,
        `window`: Long,
        `width`: Int,
        `height`: Int,
        `mode`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_concat_mobile_fn_method_engine_detach_surface(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_concat_mobile_fn_method_engine_import_video(
        `ptr`: Long,
        `path`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * video, clips and project_path take only the handle and return their values serialized in a
     * RustBuffer.
     */
    external fun uniffi_concat_mobile_fn_method_engine_video(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_concat_mobile_fn_method_engine_clips(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_concat_mobile_fn_method_engine_project_path(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_concat_mobile_fn_method_engine_play(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_concat_mobile_fn_method_engine_pause(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * The target is in seconds as a Double, the same unit position and duration return, so a value
     * read from position can be passed straight back.
     */
    external fun uniffi_concat_mobile_fn_method_engine_seek(
        `ptr`: Long,
        `seconds`: Double,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_concat_mobile_fn_method_engine_position(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Double
    external fun uniffi_concat_mobile_fn_method_engine_duration(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Double
    /**
     * The flag crosses as a Byte, not a Boolean, so the caller has to convert it.
     */
    external fun uniffi_concat_mobile_fn_method_engine_is_playing(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    external fun uniffi_concat_mobile_fn_method_engine_stats(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_concat_mobile_fn_method_engine_reset_stats(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Takes the same parameters and returns the same result shape as engine_attach_surface,
     * applied to a preview handle; preview has refresh but no import_video, clips or reset_stats.
     */
    external fun uniffi_concat_mobile_fn_method_preview_attach_surface(
        `ptr`: Long,
        `window`: Long,
        `width`: Int,
        `height`: Int,
        `mode`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_concat_mobile_fn_method_preview_detach_surface(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_concat_mobile_fn_method_preview_refresh(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_concat_mobile_fn_method_preview_play(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_concat_mobile_fn_method_preview_pause(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_concat_mobile_fn_method_preview_seek(
        `ptr`: Long,
        `seconds`: Double,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_concat_mobile_fn_method_preview_position(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Double
    external fun uniffi_concat_mobile_fn_method_preview_duration(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Double
    external fun uniffi_concat_mobile_fn_method_preview_is_playing(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    external fun uniffi_concat_mobile_fn_method_preview_stats(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * hook and voice are passed as Long handles rather than Kotlin objects, like events in the
     * editorapi constructor.
     */
    external fun uniffi_concat_mobile_fn_func_set_keep_awake(
        `hook`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_concat_mobile_fn_func_set_phone_voice(
        `voice`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * size is a Long byte count, and the new buffer belongs to the caller until it is freed or
     * handed on.
     */
    external fun ffi_concat_mobile_rustbuffer_alloc(
        `size`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Turns a ForeignBytes value into a RustBuffer that can be passed to the native side like any
     * other.
     */
    external fun ffi_concat_mobile_rustbuffer_from_bytes(
        `bytes`: ForeignBytes.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * A buffer passed here must not be read, passed on or freed again afterwards.
     */
    external fun ffi_concat_mobile_rustbuffer_free(
        `buf`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * buf travels by value, so any growth is visible only in the returned buffer, which replaces
     * the one passed in.
     */
    external fun ffi_concat_mobile_rustbuffer_reserve(
        `buf`: RustBuffer.ByValue,
        `additional`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Unlike the calls above, the vtable initialisers take no status argument, so they report no
     * error back to Kotlin.
     */
    external fun uniffi_concat_mobile_fn_init_callback_vtable_apievents(
        `vtable`: UniffiVTableCallbackInterfaceApiEvents,
    ): Unit
    external fun uniffi_concat_mobile_fn_init_callback_vtable_keepawake(
        `vtable`: UniffiVTableCallbackInterfaceKeepAwake,
    ): Unit
    external fun uniffi_concat_mobile_fn_init_callback_vtable_phonevoice(
        `vtable`: UniffiVTableCallbackInterfacePhoneVoice,
    ): Unit
    /**
     * Every result type gets the same four calls. First, poll with a continuation and a Long tag,
     * which the continuation gets back as data, until pollResult reports readiness. Then call
     * complete once to take the result and fill the status, and call free last.
     */
    external fun ffi_concat_mobile_rust_future_poll_u8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    /**
     * cancel and free are separate calls; free is what releases the handle, so it is still needed
     * after a cancel.
     */
    external fun ffi_concat_mobile_rust_future_cancel_u8(
        `handle`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_free_u8(
        `handle`: Long,
    ): Unit
    /**
     * Unsigned 8- and 16-bit results come back in a Byte and a Short, the native widths, as i8
     * and i16 do; the caller reads them as unsigned.
     */
    external fun ffi_concat_mobile_rust_future_complete_u8(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    external fun ffi_concat_mobile_rust_future_poll_i8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_cancel_i8(
        `handle`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_free_i8(
        `handle`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_complete_i8(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    external fun ffi_concat_mobile_rust_future_poll_u16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_cancel_u16(
        `handle`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_free_u16(
        `handle`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_complete_u16(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Short
    external fun ffi_concat_mobile_rust_future_poll_i16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_cancel_i16(
        `handle`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_free_i16(
        `handle`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_complete_i16(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Short
    external fun ffi_concat_mobile_rust_future_poll_u32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_cancel_u32(
        `handle`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_free_u32(
        `handle`: Long,
    ): Unit
    /**
     * A u32 result shares Int with i32, so a value above 2147483647, such as 4294967295, reads as
     * a negative Int (here -1) until reinterpreted as unsigned.
     */
    external fun ffi_concat_mobile_rust_future_complete_u32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Int
    external fun ffi_concat_mobile_rust_future_poll_i32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_cancel_i32(
        `handle`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_free_i32(
        `handle`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_complete_i32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Int
    external fun ffi_concat_mobile_rust_future_poll_u64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_cancel_u64(
        `handle`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_free_u64(
        `handle`: Long,
    ): Unit
    /**
     * Likewise, a u64 above 9223372036854775807 reads as a negative Long.
     */
    external fun ffi_concat_mobile_rust_future_complete_u64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    external fun ffi_concat_mobile_rust_future_poll_i64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_cancel_i64(
        `handle`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_free_i64(
        `handle`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_complete_i64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    external fun ffi_concat_mobile_rust_future_poll_f32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_cancel_f32(
        `handle`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_free_f32(
        `handle`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_complete_f32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Float
    external fun ffi_concat_mobile_rust_future_poll_f64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_cancel_f64(
        `handle`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_free_f64(
        `handle`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_complete_f64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Double
    external fun ffi_concat_mobile_rust_future_poll_rust_buffer(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_cancel_rust_buffer(
        `handle`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_free_rust_buffer(
        `handle`: Long,
    ): Unit
    /**
     * The returned buffer belongs to the caller, like any other RustBuffer result here.
     */
    external fun ffi_concat_mobile_rust_future_complete_rust_buffer(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun ffi_concat_mobile_rust_future_poll_void(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_cancel_void(
        `handle`: Long,
    ): Unit
    external fun ffi_concat_mobile_rust_future_free_void(
        `handle`: Long,
    ): Unit
    /**
     * Although there is no value, complete still fills the status, so a failed or panicked future
     * is detected here.
     */
    external fun ffi_concat_mobile_rust_future_complete_void(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
}
