/*
 * Packages a crop-apply call as a no-argument callback that can be stored and invoked any number
 * of times.
 */
package app.concat.editor.ui.editor

import androidx.compose.runtime.MutableFloatState
import org.json.JSONObject

/** Reference to CropPanel's `send`, taking the four crop edge states. */
internal class CropPanelSend3(
    private val onApply: (JSONObject) -> Unit,
    private val left: MutableFloatState,
    private val top: MutableFloatState,
    private val right: MutableFloatState,
    private val bottom: MutableFloatState
) : () -> Unit {
    /**
     * The edge states are passed as holders rather than floats, so no edge value is fixed when
     * this object is built.
     */
    override fun invoke() { sendCrop(onApply, left, top, right, bottom) }
}
