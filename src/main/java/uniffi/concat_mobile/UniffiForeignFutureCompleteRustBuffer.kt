/*
 * JNA callback type that receives callback data and a `RustBuffer` result struct passed by value.
 */
package uniffi.concat_mobile

public interface UniffiForeignFutureCompleteRustBuffer : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultRustBuffer.UniffiByValue,)
}
