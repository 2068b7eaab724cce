/*
 * JNA callback type that receives callback data and an `I16` result struct passed by value.
 */
package uniffi.concat_mobile

public interface UniffiForeignFutureCompleteI16 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultI16.UniffiByValue,)
}
