/*
 * Ties each shelf mode to the string resource used as its title.
 */
package app.concat.editor.ui.editor

import androidx.annotation.StringRes
import app.concat.editor.R

/** Which media mode the shelf sheet is showing. */
enum class Shelf(@param:StringRes val title: Int) {
    /**
     * Effects uses the common string, while the other two use media pane strings.
     */
    Effects(R.string.common_effects),
    Filters(R.string.mediaPane_filters),
    Transitions(R.string.mediaPane_transitions),
}
