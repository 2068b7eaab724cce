/*
 * Encodes VideoInfo as width, then height, then fps, and read, allocationSize and write all keep
 * that fixed order.
 */
package uniffi.concat_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeVideoInfo: FfiConverterRustBuffer<VideoInfo> {
    override fun read(buf: ByteBuffer): VideoInfo {
        return VideoInfo(
            width = FfiConverterUInt.read(buf),
            height = FfiConverterUInt.read(buf),
            fps = FfiConverterDouble.read(buf),
        )
    }

    /**
     * The two UInt fields add 4 bytes each, 8 in total, plus whatever FfiConverterDouble reports
     * for fps.
     */
    override fun allocationSize(value: VideoInfo) = (
            FfiConverterUInt.allocationSize(value.width) +
            FfiConverterUInt.allocationSize(value.height) +
            FfiConverterDouble.allocationSize(value.fps)
    )

    override fun write(value: VideoInfo, buf: ByteBuffer) {
        FfiConverterUInt.write(value.width, buf)
        FfiConverterUInt.write(value.height, buf)
        FfiConverterDouble.write(value.fps, buf)
    }
}
