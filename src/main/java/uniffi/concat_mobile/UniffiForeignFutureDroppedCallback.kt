/*
 * JNA callback type that receives one handle and returns nothing.
 */
package uniffi.concat_mobile

public interface UniffiForeignFutureDroppedCallback : com.sun.jna.Callback {
    public fun callback(`handle`: Long)
}
