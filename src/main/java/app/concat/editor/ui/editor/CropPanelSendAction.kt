/*
 * Packs the apply callback and four edge states into a no-argument function; each invoke sends the
 * current edges through sendCrop.
 */
package app.concat.editor.ui.editor

import androidx.compose.runtime.MutableFloatState
import org.json.JSONObject

internal class CropPanelSendAction(
    val onApply: (JSONObject) -> Unit,
    val left: MutableFloatState,
    val top: MutableFloatState,
    val right: MutableFloatState,
    val bottom: MutableFloatState,
) : () -> Unit {
    override fun invoke() = sendCrop(onApply, left, top, right, bottom)
}
