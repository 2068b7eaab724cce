/*
 * JNA callback type that takes a handle and returns nothing; it is declared to throw
 * `InternalException`.
 */
package uniffi.concat_mobile

public interface UniffiCallbackInterfaceFree : com.sun.jna.Callback {
    @Throws(InternalException::class)
    public fun callback(`handle`: Long)
}
