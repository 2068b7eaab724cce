/*
 * Forwards Rust-side calls on a KeepAwake callback to the Kotlin object registered under a handle
 * in FfiConverterTypeKeepAwake.handleMap. free and clone manage that map's entries as Rust drops
 * or copies its references, and stayAwake forwards a flag. register passes the vtable to the
 * native library and must run before Rust calls any of these.
 */
package uniffi.concat_mobile

import com.sun.jna.Pointer

    internal object uniffiCallbackInterfaceKeepAwake {
        internal object stayAwake : UniffiCallbackInterfaceKeepAwakeMethod0 {
            override fun callback(
                    uniffiHandle: Long,
                on: Byte,
                uniffiOutReturn: Pointer,
                uniffiCallStatus: UniffiRustCallStatus, 
            ) {
                val uniffiObj = FfiConverterTypeKeepAwake.handleMap.get(uniffiHandle)
                // The flag crosses as a Byte and is lifted to a Boolean before stayAwake is
                // called.
                val makeCall = { ->
                    uniffiObj.`stayAwake`(
                         FfiConverterBoolean.lift(on), 
                    )
                }
                val writeReturn = { _: Unit -> Unit }
                try {
                    writeReturn(makeCall())
                } catch (e: Exception) {
                    // Report the failure to Rust as an unexpected error carrying the stack trace
                    val trace = try {
                        e.stackTraceToString()
                    } catch (t: Throwable) {
                        ""
                    }
                    // Only Exception subclasses reach this branch, so other Throwables propagate
                    // out of the callback unconverted.
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(trace)
                }
            }
        }
        internal object uniffiFree : UniffiCallbackInterfaceFree {
            override fun callback(handle: Long) {
                FfiConverterTypeKeepAwake.handleMap.remove(handle)
            }
        }
        internal object uniffiClone : UniffiCallbackInterfaceClone {
            override fun callback(handle: Long): Long {
                return FfiConverterTypeKeepAwake.handleMap.clone(handle)
            }
        }
        /**
         * The constructor arguments are positional, so free, clone and the method must stay in the
         * order the vtable type declares.
         */
        internal var vtable =
        UniffiVTableCallbackInterfaceKeepAwake.UniffiByValue(
            uniffiFree,
            uniffiClone,
            
            stayAwake,
            
        )

        // Registers the foreign callback with the Rust side.
        // This method is generated for each callback interface.
        internal fun register(lib: UniffiLib) {
            lib.uniffi_concat_mobile_fn_init_callback_vtable_keepawake(vtable)
        }
    }
