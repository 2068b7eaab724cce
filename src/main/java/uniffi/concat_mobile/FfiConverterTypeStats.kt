/*
 * Serializes the Stats record to and from a ByteBuffer field by field, handing each field to the
 * converter for its type. read, allocationSize and write all walk the same thirteen fields in the
 * same order. The byte layout is therefore just those encodings placed one after another, with no
 * tags or lengths added here. allocationSize gives a caller the size of buffer to prepare before
 * write fills it.
 */
package uniffi.concat_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeStats: FfiConverterRustBuffer<Stats> {
    /**
     * Fields are read in declaration order from the buffer's current position. Moving any line
     * here without the same move in write shifts every later field.
     */
    override fun read(buf: ByteBuffer): Stats {
        return Stats(
            renderer = FfiConverterString.read(buf),
            frames = FfiConverterULong.read(buf),
            lastDecodeMs = FfiConverterDouble.read(buf),
            lastDrawMs = FfiConverterDouble.read(buf),
            playFps = FfiConverterDouble.read(buf),
            lateFrames = FfiConverterULong.read(buf),
            lastScrubMs = FfiConverterDouble.read(buf),
            meanScrubMs = FfiConverterDouble.read(buf),
            maxScrubMs = FfiConverterDouble.read(buf),
            scrubs = FfiConverterULong.read(buf),
            audioPeak = FfiConverterDouble.read(buf),
            lastError = FfiConverterString.read(buf),
            fallbacks = FfiConverterULong.read(buf),
        )
    }

    /**
     * Sum of the encoded sizes of all fields. The four ULong fields always add 32 bytes, and the
     * two strings add whatever their converter reports.
     */
    override fun allocationSize(value: Stats) = (
            FfiConverterString.allocationSize(value.renderer) +
            FfiConverterULong.allocationSize(value.frames) +
            FfiConverterDouble.allocationSize(value.lastDecodeMs) +
            FfiConverterDouble.allocationSize(value.lastDrawMs) +
            FfiConverterDouble.allocationSize(value.playFps) +
            FfiConverterULong.allocationSize(value.lateFrames) +
            FfiConverterDouble.allocationSize(value.lastScrubMs) +
            FfiConverterDouble.allocationSize(value.meanScrubMs) +
            FfiConverterDouble.allocationSize(value.maxScrubMs) +
            FfiConverterULong.allocationSize(value.scrubs) +
            FfiConverterDouble.allocationSize(value.audioPeak) +
            FfiConverterString.allocationSize(value.lastError) +
            FfiConverterULong.allocationSize(value.fallbacks)
    )

    /**
     * Must match the order in read exactly, because the reader has no field markers to realign on.
     */
    override fun write(value: Stats, buf: ByteBuffer) {
        FfiConverterString.write(value.renderer, buf)
        FfiConverterULong.write(value.frames, buf)
        FfiConverterDouble.write(value.lastDecodeMs, buf)
        FfiConverterDouble.write(value.lastDrawMs, buf)
        FfiConverterDouble.write(value.playFps, buf)
        FfiConverterULong.write(value.lateFrames, buf)
        FfiConverterDouble.write(value.lastScrubMs, buf)
        FfiConverterDouble.write(value.meanScrubMs, buf)
        FfiConverterDouble.write(value.maxScrubMs, buf)
        FfiConverterULong.write(value.scrubs, buf)
        FfiConverterDouble.write(value.audioPeak, buf)
        FfiConverterString.write(value.lastError, buf)
        FfiConverterULong.write(value.fallbacks, buf)
    }
}
