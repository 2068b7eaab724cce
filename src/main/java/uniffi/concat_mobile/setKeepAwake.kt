/*
 * Hands the engine the hook it calls to ask the host to keep the device awake. The hook crosses
 * as a handle that Rust owns from then on.
 */
package uniffi.concat_mobile

fun `setKeepAwake`(`hook`: KeepAwake) =
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_concat_mobile_fn_func_set_keep_awake(
        FfiConverterTypeKeepAwake.lower(`hook`),_status)
}
