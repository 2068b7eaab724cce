/*
 * Wraps a java.lang.ref.Cleaner registration as a UniffiCleaner.Cleanable.
 */
package uniffi.concat_mobile

import java.lang.ref.Cleaner

internal class JavaLangRefCleanable(
    val cleanable: Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
