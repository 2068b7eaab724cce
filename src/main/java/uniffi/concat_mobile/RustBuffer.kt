/*
 * Mirrors the native byte buffer that carries serialized values across the boundary: capacity,
 * len and a data pointer. alloc and free go through the library's own allocator, so a buffer is
 * always freed by the side that can free it; asByteBuffer reads it big-endian, as the converters
 * write it.
 */
package uniffi.concat_mobile

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * @suppress
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    // capacity and len are unsigned 64-bit values natively; the JVM holds them as signed Long.
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue

    /**
     * Copies the three fields from other; a callback fills the buffer Rust supplies this way.
     */
    internal fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

    companion object {
        /**
         * The new buffer's len is size; lowerIntoRustBuffer writes the bytes really used back into
         * len.
         */
        internal fun alloc(size: ULong = 0UL) = uniffiRustCall() { status ->
            UniffiLib.ffi_concat_mobile_rustbuffer_alloc(size.toLong(), status)
        }.also {
            if (it.data == null) {
                throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
            }
        }

        internal fun free(buf: RustBuffer.ByValue) = uniffiRustCall() { status ->
            UniffiLib.ffi_concat_mobile_rustbuffer_free(buf, status)
        }
    }

    /**
     * A view of the len bytes in use, or null for a buffer with no data.
     */
    fun asByteBuffer(): ByteBuffer? =
        this.data?.getByteBuffer(0, this.len)?.also {
            it.order(ByteOrder.BIG_ENDIAN)
        }
}
