/*
 * Backs UniffiCleaner with a java.lang.ref.Cleaner, which runs each cleanup task once its
 * registered value becomes phantom reachable.
 */
package uniffi.concat_mobile

import java.lang.ref.Cleaner

internal class JavaLangRefCleaner : UniffiCleaner {
    val cleaner: Cleaner = Cleaner.create()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable {
        return JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
    }
}
