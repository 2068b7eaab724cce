/*
 * Bundles six mask-panel values into a no-argument function object. A call returns
 * nothing: it selects keep inside through MaskPanelBody's chipFalse.
 */
package app.concat.editor.ui.editor

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import app.concat.editor.api.Clip
import app.concat.editor.ui.editor.MaskPanelBody.Companion.chipFalse
import org.json.JSONObject

/** Lambda from MaskPanel over its shape, invert and feather state. */
class KeepInsideAction(
    private val shapeState: MutableState<String?>,
    private val clip: Clip,
    private val first: JSONObject?,
    private val onApply: (JSONObject) -> Unit,
    private val invertState: MutableState<Boolean>,
    private val featherState: MutableFloatState
) : () -> Unit {
    /**
     * The argument order differs from the constructor's, with invertState first. The nullable
     * first is forwarded unchanged.
     */
    override fun invoke() {
        chipFalse(
            invertState,
            clip,
            first,
            onApply,
            shapeState,
            featherState,
        )
    }
}
