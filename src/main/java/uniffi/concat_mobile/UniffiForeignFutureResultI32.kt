/*
 * Mirrors a native struct that carries an `Int` return value with its call status; this is the
 * by-value shape that `UniffiForeignFutureCompleteI32` receives.
 */
package uniffi.concat_mobile

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
public open class UniffiForeignFutureResultI32(
    @JvmField
    public var `returnValue`: Int = 0,
    @JvmField
    public var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    public class UniffiByValue(
        `returnValue`: Int = 0,
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultI32(`returnValue`, `callStatus`,), Structure.ByValue
}
