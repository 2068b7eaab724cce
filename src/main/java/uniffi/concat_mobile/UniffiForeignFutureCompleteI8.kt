/*
 * JNA callback type that receives callback data and an `I8` result struct passed by value.
 */
package uniffi.concat_mobile

public interface UniffiForeignFutureCompleteI8 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultI8.UniffiByValue,)
}
