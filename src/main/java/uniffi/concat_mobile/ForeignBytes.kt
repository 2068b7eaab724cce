/*
 * Mirrors the native struct for bytes owned by Kotlin that rustbuffer_from_bytes copies into a
 * new RustBuffer: a 32-bit length, then the data pointer.
 */
package uniffi.concat_mobile

import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * @suppress
 */
@Structure.FieldOrder("len", "data")
internal open class ForeignBytes : Structure() {
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}
