/*
 * JNA callback type that receives callback data and a `U64` result struct passed by value.
 */
package uniffi.concat_mobile

public interface UniffiForeignFutureCompleteU64 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultU64.UniffiByValue,)
}
