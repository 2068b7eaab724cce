/*
 * Mirrors a native struct that carries a `Double` return value with its call status; this is the
 * by-value shape that `UniffiForeignFutureCompleteF64` receives.
 */
package uniffi.concat_mobile

import com.sun.jna.Structure

/**
 * JNA uses this field order for the memory layout: the double first, then the embedded status
 * struct.
 */
@Structure.FieldOrder("returnValue", "callStatus")
public open class UniffiForeignFutureResultF64(
    @JvmField
    public var `returnValue`: Double = 0.0,
    @JvmField
    public var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    /**
     * Copies the double, but `callStatus` then shares the status object held by `other` instead of
     * cloning it.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureResultF64) {
        `returnValue` = other.`returnValue`
        `callStatus` = other.`callStatus`
    }
    /**
     * A by-value variant for the completion callback; with no arguments it holds 0.0 and a new
     * status.
     */
    public class UniffiByValue(
        `returnValue`: Double = 0.0,
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultF64(`returnValue`, `callStatus`,), Structure.ByValue
}
