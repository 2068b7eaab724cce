/*
 * Forwards Rust-side calls on a PhoneVoice callback to the Kotlin object registered under a handle
 * in FfiConverterTypePhoneVoice.handleMap. say receives text, a path and a rate, and it returns an
 * optional string that is written into the out-buffer Rust supplies. The free and clone callbacks
 * keep the map in step with Rust's references. register must hand the vtable to the native library
 * before any call arrives.
 */
package uniffi.concat_mobile

    internal object uniffiCallbackInterfacePhoneVoice {
        internal object say : UniffiCallbackInterfacePhoneVoiceMethod0 {
            override fun callback(
                    uniffiHandle: Long,
                text: RustBuffer.ByValue,
                path: RustBuffer.ByValue,
                rate: Float, 
                uniffiOutReturn: RustBuffer, 
                uniffiCallStatus: UniffiRustCallStatus,
            ) {
                val uniffiObj = FfiConverterTypePhoneVoice.handleMap.get(uniffiHandle)
                // Both strings are lifted from RustBuffers and the rate from a Float before say
                // runs.
                val makeCall = { ->
                    uniffiObj.`say`(
                        FfiConverterString.lift(text),
                        FfiConverterString.lift(path),
                        FfiConverterFloat.lift(rate), 
                    )
                }
                // A null result is lowered as an absent optional and stored through setValue into
                // uniffiOutReturn.
                val writeReturn = { value: String? ->
                    uniffiOutReturn.setValue(FfiConverterOptionalString.lower(value))
                }
                try {
                    writeReturn(makeCall())
                } catch (e: Exception) {
                    // Report the failure to Rust as an unexpected error carrying the stack trace
                    val trace = try {
                        e.stackTraceToString()
                    } catch (t: Throwable) {
                        ""
                    }
                    // When say throws, writeReturn never runs, so uniffiOutReturn stays unset and
                    // only the status code and trace tell Rust what happened.
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(trace)
                }
            }
        }
        internal object uniffiFree : UniffiCallbackInterfaceFree {
            override fun callback(handle: Long) {
                FfiConverterTypePhoneVoice.handleMap.remove(handle)
            }
        }
        internal object uniffiClone : UniffiCallbackInterfaceClone {
            override fun callback(handle: Long): Long {
                return FfiConverterTypePhoneVoice.handleMap.clone(handle)
            }
        }
        internal var vtable =
        UniffiVTableCallbackInterfacePhoneVoice.UniffiByValue(
            uniffiFree,
            uniffiClone,
            
            say,
            
        )

        // Registers the foreign callback with the Rust side.
        // This method is generated for each callback interface.
        internal fun register(lib: UniffiLib) {
            lib.uniffi_concat_mobile_fn_init_callback_vtable_phonevoice(vtable)
        }
    }
