/*
 * Mirrors a native struct that carries only the call status of a future with no return value;
 * this is the by-value shape that `UniffiForeignFutureCompleteVoid` receives.
 */
package uniffi.concat_mobile

import com.sun.jna.Structure

@Structure.FieldOrder("callStatus")
public open class UniffiForeignFutureResultVoid(
    @JvmField
    public var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    public class UniffiByValue(
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultVoid(`callStatus`,), Structure.ByValue
}
