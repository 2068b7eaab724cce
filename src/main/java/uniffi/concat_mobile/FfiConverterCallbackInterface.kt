/*
 * Turns a Kotlin callback object into a handle for Rust and back. Lowering files the object in
 * handleMap under a fresh handle that Rust then owns; the vtable's free callback removes it when
 * Rust lets go. Inside a buffer the handle takes 8 bytes.
 */
package uniffi.concat_mobile

import java.nio.ByteBuffer

/**
 * @suppress
 */
public abstract class FfiConverterCallbackInterface<CallbackInterface : Any> : FfiConverter<CallbackInterface, Long> {
    internal val handleMap = UniffiHandleMap<CallbackInterface>()

    override fun lift(value: Long): CallbackInterface {
        return handleMap.get(value)
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun lower(value: CallbackInterface) = handleMap.insert(value)

    override fun allocationSize(value: CallbackInterface) = 8UL

    override fun write(value: CallbackInterface, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
