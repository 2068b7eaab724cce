/*
 * Mirrors a native struct that carries a `RustBuffer.ByValue` return value with its call status; this is the
 * by-value shape that `UniffiForeignFutureCompleteRustBuffer` receives.
 */
package uniffi.concat_mobile

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
public open class UniffiForeignFutureResultRustBuffer(
    @JvmField
    public var `returnValue`: RustBuffer.ByValue = RustBuffer.ByValue(),
    @JvmField
    public var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    public class UniffiByValue(
        `returnValue`: RustBuffer.ByValue = RustBuffer.ByValue(),
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultRustBuffer(`returnValue`, `callStatus`,), Structure.ByValue
}
