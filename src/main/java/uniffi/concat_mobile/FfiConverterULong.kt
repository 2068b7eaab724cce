/*
 * Maps ULong to a signed Long by reusing the same 64 bits, so values above Long.MAX_VALUE cross as
 * negative numbers.
 */
package uniffi.concat_mobile

import java.nio.ByteBuffer

public object FfiConverterULong: FfiConverter<ULong, Long> {
    override fun lift(value: Long): ULong {
        return value.toULong()
    }

    override fun read(buf: ByteBuffer): ULong {
        return lift(buf.getLong())
    }

    override fun lower(value: ULong): Long {
        return value.toLong()
    }

    /**
     * Every value takes exactly 8 bytes, which matches putLong.
     */
    override fun allocationSize(value: ULong) = 8UL

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}
