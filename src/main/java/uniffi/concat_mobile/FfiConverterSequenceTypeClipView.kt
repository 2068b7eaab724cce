/*
 * Serializes a List of ClipView as a 32-bit count followed by each clip in list order.
 */
package uniffi.concat_mobile

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeClipView : FfiConverterRustBuffer<List<ClipView>> {
    override fun read(buf: ByteBuffer): List<ClipView> {
        val len = buf.getInt()
        return List<ClipView>(len) {
            FfiConverterTypeClipView.read(buf)
        }
    }

    override fun allocationSize(value: List<ClipView>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeClipView.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ClipView>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeClipView.write(it, buf)
        }
    }
}
