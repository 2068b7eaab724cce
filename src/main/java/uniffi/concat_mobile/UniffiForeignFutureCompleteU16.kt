/*
 * JNA callback type that receives callback data and a `U16` result struct passed by value.
 */
package uniffi.concat_mobile

public interface UniffiForeignFutureCompleteU16 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultU16.UniffiByValue,)
}
