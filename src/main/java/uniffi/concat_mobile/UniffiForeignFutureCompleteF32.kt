/*
 * JNA callback type that receives callback data and an `F32` result struct passed by value.
 */
package uniffi.concat_mobile

public interface UniffiForeignFutureCompleteF32 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultF32.UniffiByValue,)
}
