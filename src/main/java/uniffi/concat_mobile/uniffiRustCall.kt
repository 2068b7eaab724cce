/*
 * Runs a native call that declares no error type; an error status there still throws, as an
 * InternalException.
 */
package uniffi.concat_mobile

internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}
