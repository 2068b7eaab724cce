/*
 * Serializes MobileException as a 32-bit variant number followed by its fields. Failed, the only
 * variant, is number 1 and carries its reason string.
 */
package uniffi.concat_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeMobileError : FfiConverterRustBuffer<MobileException> {
    override fun read(buf: ByteBuffer): MobileException {
        return when (buf.getInt()) {
            1 -> MobileException.Failed(
                FfiConverterString.read(buf),
            )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: MobileException): ULong {
        return when (value) {
            // The variant number plus the reason.
            is MobileException.Failed -> (
                4UL
                + FfiConverterString.allocationSize(value.reason)
            )
        }
    }

    override fun write(value: MobileException, buf: ByteBuffer) {
        when (value) {
            is MobileException.Failed -> {
                buf.putInt(1)
                FfiConverterString.write(value.reason, buf)
            }
        }
    }
}
