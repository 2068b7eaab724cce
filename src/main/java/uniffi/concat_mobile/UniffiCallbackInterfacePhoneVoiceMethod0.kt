/*
 * JNA callback type that takes a handle, buffers for text and path, a `Float` rate and a call
 * status. Its result goes into a `RustBuffer` structure, which JNA passes by reference by default.
 */
package uniffi.concat_mobile

public interface UniffiCallbackInterfacePhoneVoiceMethod0 : com.sun.jna.Callback {
    public fun callback(
        `uniffiHandle`: Long,
        `text`: RustBuffer.ByValue,
        `path`: RustBuffer.ByValue,
        `rate`: Float,
        uniffiOutReturn: RustBuffer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
