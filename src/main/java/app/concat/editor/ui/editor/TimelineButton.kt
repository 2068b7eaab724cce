package app.concat.editor.ui.editor

/** The interactive glyph buttons in the timeline. */
internal sealed interface TimelineButton {
    /** The cover strip. */
    data object Cover : TimelineButton

    /** The add-clip tile. */
    data object Add : TimelineButton

    /** The cut glyph for [nextClipId]. */
    data class Cut(val nextClipId: String) : TimelineButton

    /** The mute toggle for [trackId]. */
    data class Mute(val trackId: String, val mute: Boolean) : TimelineButton
}
