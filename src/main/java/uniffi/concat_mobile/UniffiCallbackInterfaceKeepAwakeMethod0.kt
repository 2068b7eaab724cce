/*
 * JNA callback type that native code calls with a handle, the byte `on`, a return pointer and a
 * call status.
 */
package uniffi.concat_mobile

import com.sun.jna.Pointer

public interface UniffiCallbackInterfaceKeepAwakeMethod0 : com.sun.jna.Callback {
    public fun callback(
        `uniffiHandle`: Long,
        `on`: Byte,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
