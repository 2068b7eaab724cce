/*
 * Maps a Kotlin UInt to a 32-bit signed Int by reusing the same bits, both for direct passing and
 * for buffer reads and writes.
 */
package uniffi.concat_mobile

import java.nio.ByteBuffer

public object FfiConverterUInt: FfiConverter<UInt, Int> {
    /**
     * For example, -1 lifts to 4294967295u.
     */
    override fun lift(value: Int): UInt {
        return value.toUInt()
    }

    override fun read(buf: ByteBuffer): UInt {
        return lift(buf.getInt())
    }

    override fun lower(value: UInt): Int {
        return value.toInt()
    }

    override fun allocationSize(value: UInt) = 4UL

    override fun write(value: UInt, buf: ByteBuffer) {
        buf.putInt(value.toInt())
    }
}
