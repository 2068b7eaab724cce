/*
 * Hands the engine the phone's own voice, which it calls to read text aloud into a file. The voice
 * crosses as a handle that Rust owns from then on.
 */
package uniffi.concat_mobile

fun `setPhoneVoice`(`voice`: PhoneVoice) =
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_concat_mobile_fn_func_set_phone_voice(
        FfiConverterTypePhoneVoice.lower(`voice`),_status)
}
