/*
 * Sealed error type whose only variant, Failed, holds a reason string and shows it as the message
 * "reason=…". ErrorHandler lifts Rust error buffers through FfiConverterTypeMobileError.
 */
package uniffi.concat_mobile

public sealed class MobileException: Exception() {
    // Each variant is a nested class
    public class Failed(
        public val reason: kotlin.String
    ) : MobileException() {
        override val message: String
            get() = "reason=${ reason }"
    }

    public companion object ErrorHandler : UniffiRustCallStatusErrorHandler<MobileException> {
        override fun lift(error_buf: RustBuffer.ByValue): MobileException = FfiConverterTypeMobileError.lift(error_buf)
    }
}
