/*
 * Bundles six mask-panel values into a no-argument function object. A call returns
 * maskPanel1Lambda3's result, typed only as Any?.
 */
package app.concat.editor.ui.editor

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import app.concat.editor.api.Clip
import org.json.JSONObject

/** Lambda from MaskPanel over its shape, invert and feather state. */
class MaskPanelLambda3(
    private val shapeState: MutableState<String>,
    private val clip: Clip,
    private val first: JSONObject?,
    private val onApply: (JSONObject) -> Unit,
    private val invertState: MutableState<Boolean>,
    private val featherState: MutableFloatState
) : () -> Any? {
    /**
     * The argument order differs from the constructor's, with clip moved ahead of first and
     * onApply. Invert comes before feather, unlike in MaskPanelSend5. The nullable first is
     * forwarded unchanged.
     */
    override fun invoke(): Any? = maskPanel1Lambda3(shapeState, clip, first, onApply, invertState, featherState)
}
