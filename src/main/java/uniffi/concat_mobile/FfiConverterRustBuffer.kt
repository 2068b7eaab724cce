/*
 * A converter whose values cross the boundary serialized in a RustBuffer, so lift and lower are
 * the whole-buffer defaults of FfiConverter.
 */
package uniffi.concat_mobile

/**
 * @suppress
 */
public interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)
    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}
