/*
 * Wraps a JNA cleaner registration as a UniffiCleaner.Cleanable.
 */
package uniffi.concat_mobile

import com.sun.jna.internal.Cleaner

internal class UniffiJnaCleanable(
    private val cleanable: Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
