/*
 * Forwards the older colour names to the current theme tokens so existing callers keep working.
 */
package app.concat.editor.ui

import app.concat.editor.api.ClipKind
import app.concat.editor.ui.theme.ConcatColors
import app.concat.editor.ui.theme.KindColors

/**
 * Older palette names, forwarding to the current theme tokens.
 */
object Palette {
    /**
     * Each getter re-reads the theme token on every access instead of storing a copy.
     */
    val background get() = ConcatColors.page
    val surface get() = ConcatColors.launchPanel
    val raised get() = ConcatColors.raised
    val accent get() = ConcatColors.accent
    val text get() = ConcatColors.fg
    val muted get() = ConcatColors.fgMuted

    fun clip(kind: ClipKind) = KindColors.of(kind).color
}
