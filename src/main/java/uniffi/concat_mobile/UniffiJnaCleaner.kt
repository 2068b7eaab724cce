/*
 * Backs UniffiCleaner with JNA's own cleaner thread, for phones whose Java library has no
 * java.lang.ref.Cleaner (before Android 13).
 */
package uniffi.concat_mobile

import com.sun.jna.internal.Cleaner

internal class UniffiJnaCleaner : UniffiCleaner {
    private val cleaner = Cleaner.getCleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        UniffiJnaCleanable(cleaner.register(value, cleanUpTask))
}
