/*
 * The methods of the native engine object that Engine implements.
 */
package uniffi.concat_mobile

/**
 * Of its methods, only attachSurface and importVideo declare MobileException; the others declare
 * no checked failure.
 */
public interface EngineInterface {

    /**
     * Same signature as Preview.attachSurface: the window as a ULong, width and height as UInt, a
     * mode string, and a String back.
     */
    @Throws(MobileException::class)
    fun `attachSurface`(`window`: kotlin.ULong, `width`: kotlin.UInt, `height`: kotlin.UInt, `mode`: kotlin.String): kotlin.String

    fun `clips`(): List<ClipView>

    fun `detachSurface`()

    fun `duration`(): kotlin.Double

    @Throws(MobileException::class)
    fun `importVideo`(`path`: kotlin.String): List<ClipView>

    fun `isPlaying`(): kotlin.Boolean

    fun `pause`()

    fun `play`()

    fun `position`(): kotlin.Double

    fun `projectPath`(): kotlin.String

    fun `resetStats`()

    fun `seek`(`seconds`: kotlin.Double)

    fun `stats`(): Stats

    fun `video`(): VideoInfo

    /**
     * Empty, but it gives extensions a target on EngineInterface.Companion.
     */
    companion object
}
