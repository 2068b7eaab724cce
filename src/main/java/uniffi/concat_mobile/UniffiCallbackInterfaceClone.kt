/*
 * JNA callback type that takes a handle and returns a new handle; it is declared to throw
 * `InternalException`.
 */
package uniffi.concat_mobile

public interface UniffiCallbackInterfaceClone : com.sun.jna.Callback {
    @Throws(InternalException::class)
    public fun callback(`handle`: Long): Long
}
