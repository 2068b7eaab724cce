/*
 * Names the native library that JNA registers the bindings against. The library is named after
 * its component, libconcat_mobile.so, the same one ConcatNative loads.
 */
package uniffi.concat_mobile

internal fun findLibraryName(componentName: String): String = componentName
