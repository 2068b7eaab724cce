/*
 * JNA callback type that native code calls with an object handle, a JSON buffer, a return pointer
 * and a call status.
 */
package uniffi.concat_mobile

import com.sun.jna.Pointer

public interface UniffiCallbackInterfaceApiEventsMethod0 : com.sun.jna.Callback {
    public fun callback(
        `uniffiHandle`: Long,
        `json`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
