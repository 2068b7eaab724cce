/*
 * Ties each motion phase to the JSON field it writes and the title shown for it.
 */
package app.concat.editor.ui.editor

import androidx.annotation.StringRes
import app.concat.editor.R

/** The three motion phases, with the field each one writes and its title. */
internal enum class Phase(val field: String, @param:StringRes val title: Int) {
    /**
     * The in, out and loop strings are the fields written for each phase.
     */
    Enter("in", R.string.motion_in),
    Exit("out", R.string.motion_out),
    Loop("loop", R.string.motion_loop),
}
