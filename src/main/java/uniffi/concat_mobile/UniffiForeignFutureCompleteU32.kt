/*
 * JNA callback type that receives callback data and a `U32` result struct passed by value.
 */
package uniffi.concat_mobile

public interface UniffiForeignFutureCompleteU32 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultU32.UniffiByValue,)
}
