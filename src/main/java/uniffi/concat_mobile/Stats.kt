/*
 * Holds a mutable snapshot of renderer, frame timing, playback, scrub and audio counters; as a
 * data class it gets value equality, `copy` and component functions.
 */
package uniffi.concat_mobile

data class Stats (
    var `renderer`: kotlin.String, 
    var `frames`: kotlin.ULong, 
    var `lastDecodeMs`: kotlin.Double, 
    var `lastDrawMs`: kotlin.Double, 
    var `playFps`: kotlin.Double, 
    var `lateFrames`: kotlin.ULong, 
    var `lastScrubMs`: kotlin.Double, 
    var `meanScrubMs`: kotlin.Double, 
    var `maxScrubMs`: kotlin.Double, 
    var `scrubs`: kotlin.ULong, 
    var `audioPeak`: kotlin.Double, 
    var `lastError`: kotlin.String, 
    var `fallbacks`: kotlin.ULong
) {
    /**
     * The empty companion lets other code declare extension functions on `Stats.Companion`.
     */
    companion object
}
