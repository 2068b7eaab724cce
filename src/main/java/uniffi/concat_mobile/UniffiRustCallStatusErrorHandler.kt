/*
 * Converts a failed call's error buffer into the caller's error type E.
 */
package uniffi.concat_mobile

/**
 * Error handler for `UniffiRustCallStatus`
 */
fun interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}
