/*
 * Runs one native call with a fresh call status, then lets uniffiCheckCallStatus turn a failed
 * status into an exception through errorHandler.
 */
package uniffi.concat_mobile

internal inline fun <U, E : Exception> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    callback: (UniffiRustCallStatus) -> U,
): U {
    val status = UniffiRustCallStatus()
    val returnValue = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}
