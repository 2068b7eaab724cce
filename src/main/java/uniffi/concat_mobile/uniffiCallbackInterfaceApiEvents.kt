/*
 * Forwards calls that the Rust library makes on an ApiEvents callback to the Kotlin object stored
 * under a handle in FfiConverterTypeApiEvents.handleMap. The vtable bundles the free, clone and
 * event callbacks. register hands the vtable to the native library, and this must happen before
 * Rust can invoke any of them. An Exception from event becomes a failure status instead of
 * crossing back into native code.
 */
package uniffi.concat_mobile

import com.sun.jna.Pointer

    internal object uniffiCallbackInterfaceApiEvents {
        internal object event : UniffiCallbackInterfaceApiEventsMethod0 {
            override fun callback(
                    uniffiHandle: Long,
                json: RustBuffer.ByValue,
                uniffiOutReturn: Pointer,
                uniffiCallStatus: UniffiRustCallStatus, 
            ) {
                val uniffiObj = FfiConverterTypeApiEvents.handleMap.get(uniffiHandle)
                // The JSON arrives as a RustBuffer and is lifted to a String before the Kotlin
                // object sees it.
                val makeCall = { ->
                    uniffiObj.`event`(
                         FfiConverterString.lift(json), 
                    )
                }
                // event returns Unit, so nothing is written to uniffiOutReturn.
                val writeReturn = { _: Unit -> Unit }
                try {
                    writeReturn(makeCall())
                } catch (e: Exception) {
                    // Report the failure to Rust as an unexpected error carrying the stack trace
                    val trace = try {
                        // If building the trace itself throws, an empty string is sent instead.
                        e.stackTraceToString()
                    } catch (t: Throwable) {
                        ""
                    }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(trace)
                }
            }
        }
        internal object uniffiFree : UniffiCallbackInterfaceFree {
            override fun callback(handle: Long) {
                FfiConverterTypeApiEvents.handleMap.remove(handle)
            }
        }
        internal object uniffiClone : UniffiCallbackInterfaceClone {
            override fun callback(handle: Long): Long {
                return FfiConverterTypeApiEvents.handleMap.clone(handle)
            }
        }
        internal var vtable =
        UniffiVTableCallbackInterfaceApiEvents.UniffiByValue(
            uniffiFree,
            uniffiClone,
            
            event,
            
        )

        // Registers the foreign callback with the Rust side.
        // This method is generated for each callback interface.
        internal fun register(lib: UniffiLib) {
            lib.uniffi_concat_mobile_fn_init_callback_vtable_apievents(vtable)
        }
    }
