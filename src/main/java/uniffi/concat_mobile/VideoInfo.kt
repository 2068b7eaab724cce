/*
 * Holds a video's unsigned width and height and its frame rate.
 */
package uniffi.concat_mobile

public data class VideoInfo (
    var width: UInt,
    var height: UInt,
    var fps: Double
) {

    
    companion object
}
