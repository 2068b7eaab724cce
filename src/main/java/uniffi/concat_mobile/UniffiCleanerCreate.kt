/*
 * Picks the cleaner for the whole library: java.lang.ref.Cleaner where the Java library has it
 * (Android 13 and later), JNA's cleaner otherwise, since the app starts at Android 8.
 */
package uniffi.concat_mobile

internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        Class.forName("java.lang.ref.Cleaner")
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        UniffiJnaCleaner()
    }
