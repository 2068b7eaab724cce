/*
 * Lists the control sheets, one of which is shown at a time.
 */
package app.concat.editor.ui.editor

/** Which control sheet is showing. */
internal enum class Panel {
    /**
     * Both text entries are here, TextNew for adding and TextEdit for changing.
     */
    Speed, Volume, Opacity, Fade, Crop, Mask, Animation, TextNew, TextEdit, Effects, Filters, Transitions,
    Aspect, Background, Captions, Speech, Voiceover, Stickers, Cover,
}
