/*
 * JNA callback type that receives callback data and a void result struct passed by value.
 */
package uniffi.concat_mobile

public interface UniffiForeignFutureCompleteVoid : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long,`result`: UniffiForeignFutureResultVoid.UniffiByValue,)
}
