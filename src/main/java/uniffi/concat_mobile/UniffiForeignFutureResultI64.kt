/*
 * Mirrors a native struct that carries a `Long` return value with its call status; this is the
 * by-value shape that `UniffiForeignFutureCompleteI64` receives.
 */
package uniffi.concat_mobile

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
public open class UniffiForeignFutureResultI64(
    @JvmField
    public var `returnValue`: Long = 0.toLong(),
    @JvmField
    public var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    public class UniffiByValue(
        `returnValue`: Long = 0.toLong(),
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultI64(`returnValue`, `callStatus`,), Structure.ByValue
}
