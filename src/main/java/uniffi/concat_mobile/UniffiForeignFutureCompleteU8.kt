/*
 * JNA callback type that receives callback data and a `U8` result struct passed by value.
 */
package uniffi.concat_mobile

public interface UniffiForeignFutureCompleteU8 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultU8.UniffiByValue,)
}
