/*
 * Encodes ClipView as id, name, lane, start and duration, and read, allocationSize and write all
 * keep that fixed order.
 */
package uniffi.concat_mobile

import java.nio.ByteBuffer

/**
 * Lift and lower come from FfiConverterRustBuffer, so a single ClipView crosses in a RustBuffer
 * sized by allocationSize.
 */
public object FfiConverterTypeClipView : FfiConverterRustBuffer<ClipView> {
    override fun read(buf: ByteBuffer): ClipView {
        return ClipView(
            id = FfiConverterString.read(buf),
            name = FfiConverterString.read(buf),
            lane = FfiConverterUInt.read(buf),
            start = FfiConverterDouble.read(buf),
            duration = FfiConverterDouble.read(buf),
        )
    }

    /**
     * An upper bound: id "a1" and name "Intro" reserve (4+6)+(4+15) = 29 bytes, plus 16 for the
     * two doubles, before the lane's share.
     */
    override fun allocationSize(value: ClipView) = (
            FfiConverterString.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterUInt.allocationSize(value.lane) +
            FfiConverterDouble.allocationSize(value.start) +
            FfiConverterDouble.allocationSize(value.duration)
    )

    /**
     * Fields carry no tags, so this order must match read; swapping start and duration here would
     * make read swap them too.
     */
    override fun write(value: ClipView, buf: ByteBuffer) {
        FfiConverterString.write(value.id, buf)
        FfiConverterString.write(value.name, buf)
        FfiConverterUInt.write(value.lane, buf)
        FfiConverterDouble.write(value.start, buf)
        FfiConverterDouble.write(value.duration, buf)
    }
}
