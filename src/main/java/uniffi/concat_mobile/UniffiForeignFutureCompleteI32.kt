/*
 * JNA callback type that receives callback data and an `I32` result struct passed by value.
 */
package uniffi.concat_mobile

public interface UniffiForeignFutureCompleteI32 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultI32.UniffiByValue,)
}
