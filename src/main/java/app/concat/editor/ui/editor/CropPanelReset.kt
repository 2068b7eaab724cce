/*
 * Adds a reset chip to the crop panel. Tapping it sets all four edge states to zero and then sends
 * the crop through sendCrop.
 */
package app.concat.editor.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.res.stringResource
import app.concat.editor.R
import app.concat.editor.ui.components.ChoiceChip
import org.json.JSONObject

/** Reset chip of the crop panel: zeroes every edge and sends the crop. */
@Composable
internal fun CropPanelReset(
    left: MutableFloatState,
    top: MutableFloatState,
    right: MutableFloatState,
    bottom: MutableFloatState,
    onApply: (JSONObject) -> Unit,
) {
    ChoiceChip(stringResource(R.string.phoneCommon_reset), false, {
        left.floatValue = 0f
        top.floatValue = 0f
        right.floatValue = 0f
        bottom.floatValue = 0f
        // The edges are zeroed before this call so that sendCrop reads the reset values.
        sendCrop(onApply, left, top, right, bottom)
    })
}
