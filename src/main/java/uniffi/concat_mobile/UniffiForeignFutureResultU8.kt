/*
 * Mirrors a native struct that carries a `Byte` return value with its call status; this is the
 * by-value shape that `UniffiForeignFutureCompleteU8` receives.
 */
package uniffi.concat_mobile

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
public open class UniffiForeignFutureResultU8(
    @JvmField
    public var `returnValue`: Byte = 0.toByte(),
    @JvmField
    public var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    public class UniffiByValue(
        `returnValue`: Byte = 0.toByte(),
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultU8(`returnValue`, `callStatus`,), Structure.ByValue
}
