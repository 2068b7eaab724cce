/*
 * Holds the clip, the optional first JSON object, the apply callback and the three mask states, so
 * a mask send can run later as a plain () -> Unit callback.
 */
package app.concat.editor.ui.editor

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import app.concat.editor.api.Clip
import org.json.JSONObject

/** Reference to MaskPanel's `send`, taking the clip and the mask state. */
internal class MaskPanelSendAction(
    private val clip: Clip,
    private val first: JSONObject?,
    private val onApply: (JSONObject) -> Unit,
    private val shapeState: MutableState<String?>,
    private val featherState: MutableFloatState,
    private val invertState: MutableState<Boolean>
) : () -> Unit {
    /**
     * Here featherState precedes invertState, the reverse of the mask lambdas, and first may be
     * null.
     */
    override fun invoke() { sendMask(clip, first, onApply, shapeState, featherState, invertState) }
}
