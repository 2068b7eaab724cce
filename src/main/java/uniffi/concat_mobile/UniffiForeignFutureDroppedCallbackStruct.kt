/*
 * Mirrors a native struct that pairs a handle with a `UniffiForeignFutureDroppedCallback`, so that
 * the callback can cross into native code.
 */
package uniffi.concat_mobile

import com.sun.jna.Structure

/**
 * JNA lays fields out in this order, so the order must match the native struct.
 */
@Structure.FieldOrder("handle", "free")
public open class UniffiForeignFutureDroppedCallbackStruct(
    @JvmField
    public var `handle`: Long = 0.toLong(),
    @JvmField
    public var `free`: UniffiForeignFutureDroppedCallback? = null,
) : Structure() {
    /**
     * Copies the handle and the callback reference from `other` into this instance.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureDroppedCallbackStruct) {
        `handle` = other.`handle`
        `free` = other.`free`
    }
    /**
     * The by-value subclass makes JNA pass the struct inline rather than as a pointer.
     */
    public class UniffiByValue(
        `handle`: Long = 0.toLong(),
        `free`: UniffiForeignFutureDroppedCallback? = null,
    ): UniffiForeignFutureDroppedCallbackStruct(`handle`, `free`,), Structure.ByValue
}
