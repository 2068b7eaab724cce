/*
 * Frees the error buffer of an unexpected CALL_ERROR and returns a generic InternalException
 * instead.
 */
package uniffi.concat_mobile

internal object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
