/*
 * JNA callback type that receives callback data and an `F64` result struct passed by value.
 */
package uniffi.concat_mobile

public interface UniffiForeignFutureCompleteF64 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultF64.UniffiByValue,)
}
