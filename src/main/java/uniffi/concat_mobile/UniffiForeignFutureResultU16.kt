/*
 * Mirrors a native struct that carries a `Short` return value with its call status; this is the
 * by-value shape that `UniffiForeignFutureCompleteU16` receives.
 */
package uniffi.concat_mobile

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
public open class UniffiForeignFutureResultU16(
    @JvmField
    public var `returnValue`: Short = 0.toShort(),
    @JvmField
    public var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    public class UniffiByValue(
        `returnValue`: Short = 0.toShort(),
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultU16(`returnValue`, `callStatus`,), Structure.ByValue
}
