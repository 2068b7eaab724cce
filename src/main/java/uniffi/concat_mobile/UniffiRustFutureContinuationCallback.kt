/*
 * A JNA callback the native side invokes with the caller's data tag and a poll result.
 */
package uniffi.concat_mobile

import com.sun.jna.Callback

/**
 * @suppress
 */
internal fun interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(
        `data`: Long,
        `pollResult`: Byte,
    )
}
