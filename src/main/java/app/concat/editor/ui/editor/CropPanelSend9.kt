/*
 * Holds the apply callback and the four edge states so one crop send can be triggered later with
 * no arguments.
 */
package app.concat.editor.ui.editor

import androidx.compose.runtime.MutableFloatState
import org.json.JSONObject

/** Reference to CropPanel's `send`, taking the four crop edge states. */
internal class CropPanelSend9(
    private val onApply: (JSONObject) -> Unit,
    private val left: MutableFloatState,
    private val top: MutableFloatState,
    private val right: MutableFloatState,
    private val bottom: MutableFloatState
) : () -> Unit {
    /**
     * The states go as holders, not copied floats, so nothing is captured at construction time.
     */
    override fun invoke() { sendCrop(onApply, left, top, right, bottom) }
}
