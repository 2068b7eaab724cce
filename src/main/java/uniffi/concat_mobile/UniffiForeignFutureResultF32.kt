/*
 * Mirrors a native struct that carries a `Float` return value with its call status; this is the
 * by-value shape that `UniffiForeignFutureCompleteF32` receives.
 */
package uniffi.concat_mobile

import com.sun.jna.Structure

/**
 * The layout is the return value first, then the status struct embedded inline because it is by
 * value.
 */
@Structure.FieldOrder("returnValue", "callStatus")
public open class UniffiForeignFutureResultF32(
    @JvmField
    public var `returnValue`: Float = 0.0f,
    @JvmField
    public var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    /**
     * Copies the float, but `callStatus` then refers to the same object as `other.callStatus`; it
     * is not a copy.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureResultF32) {
        `returnValue` = other.`returnValue`
        `callStatus` = other.`callStatus`
    }
    /**
     * A by-value variant that matches the callback parameter type; its defaults give a zero result
     * and a fresh status.
     */
    public class UniffiByValue(
        `returnValue`: Float = 0.0f,
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultF32(`returnValue`, `callStatus`,), Structure.ByValue
}
