/*
 * Mirrors a native struct that carries a `Short` return value with its call status; this is the
 * by-value shape that `UniffiForeignFutureCompleteI16` receives.
 */
package uniffi.concat_mobile

import com.sun.jna.Structure

/**
 * The field order sets the native layout: the short first, then the status struct stored inline.
 */
@Structure.FieldOrder("returnValue", "callStatus")
public open class UniffiForeignFutureResultI16(
    @JvmField
    public var `returnValue`: Short = 0.toShort(),
    @JvmField
    public var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    /**
     * Copies the short, but `callStatus` then points at the same object as `other.callStatus`, so
     * later changes to it show in both.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureResultI16) {
        `returnValue` = other.`returnValue`
        `callStatus` = other.`callStatus`
    }
    /**
     * A by-value variant passed to the completion callback; with no arguments it holds zero and a
     * fresh status.
     */
    public class UniffiByValue(
        `returnValue`: Short = 0.toShort(),
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultI16(`returnValue`, `callStatus`,), Structure.ByValue
}
