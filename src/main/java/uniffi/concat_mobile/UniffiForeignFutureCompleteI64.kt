/*
 * JNA callback type that receives callback data and an `I64` result struct passed by value.
 */
package uniffi.concat_mobile

public interface UniffiForeignFutureCompleteI64 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultI64.UniffiByValue,)
}
