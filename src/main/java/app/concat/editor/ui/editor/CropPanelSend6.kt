/*
 * Turns a crop-apply call into a plain () -> Unit object that keeps its five references for every
 * later call.
 */
package app.concat.editor.ui.editor

import androidx.compose.runtime.MutableFloatState
import org.json.JSONObject

/** Reference to CropPanel's `send`, taking the four crop edge states. */
internal class CropPanelSend6(
    private val onApply: (JSONObject) -> Unit,
    private val left: MutableFloatState,
    private val top: MutableFloatState,
    private val right: MutableFloatState,
    private val bottom: MutableFloatState
) : () -> Unit {
    /**
     * Each call forwards the same onApply and edge-state holders, in constructor order, and reads
     * no value itself.
     */
    override fun invoke() { sendCrop(onApply, left, top, right, bottom) }
}
