/*
 * Captures the mask shape, the clip, the optional first object and the invert and feather states,
 * so the keep-outside choice (MaskPanelBody's chipTrue) can run later without arguments.
 */
package app.concat.editor.ui.editor

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import app.concat.editor.api.Clip
import app.concat.editor.ui.editor.MaskPanelBody.Companion.chipTrue
import org.json.JSONObject

/** Lambda from MaskPanel over its shape, invert and feather state. */
class KeepOutsideAction(
    private val shapeState: MutableState<String?>,
    private val clip: Clip,
    private val first: JSONObject?,
    private val onApply: (JSONObject) -> Unit,
    private val invertState: MutableState<Boolean>,
    private val featherState: MutableFloatState
) : () -> Unit {
    /**
     * The arguments are reordered from the constructor: invertState comes first and shapeState
     * follows onApply.
     */
    override fun invoke() {
        chipTrue(
            invertState,
            clip,
            first,
            onApply,
            shapeState,
            featherState,
        )
    }
}
