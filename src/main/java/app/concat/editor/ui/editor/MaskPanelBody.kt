/*
 * Renders the mask tool panel as an object you invoke inside a ColumnScope; it reads and writes
 * the shape, feather and invert state holders it is given. Picking a shape writes shapeState and
 * calls sendMask at once. The feather slider writes only featherState while it moves and calls
 * sendMask on commit. The inside/outside chips go through chipFalse or chipTrue, which set
 * invertState and then call sendMask. Every path passes the same clip, first, onApply and all
 * three state holders, so each send is built from the current value of every setting.
 */
package app.concat.editor.ui.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.concat.editor.R
import app.concat.editor.api.Clip
import app.concat.editor.ui.components.ChoiceChip
import app.concat.editor.ui.components.ValueSlider
import app.concat.editor.ui.theme.Spacing
import org.json.JSONObject

/**
 * Body of the mask tool panel: shape chips, then the feather slider and the
 * inside/outside choice once a shape is picked. Every change is sent right away.
 */
internal class MaskPanelBody(
    private val shapeState: MutableState<String?>,
    private val clip: Clip,
    private val first: JSONObject?,
    private val featherState: MutableFloatState,
    private val invertState: MutableState<Boolean>,
    private val onApply: (JSONObject) -> Unit,
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        // The pick handler writes shapeState before calling sendMask, so the holder it passes
        // already holds the new shape.
        Chips(
            list = MASK_SHAPES,
            current = shapeState.value,
            label = MaskPanelShapeLabel,
            onPick = remember(
                shapeState,
                clip,
                first,
                featherState,
                invertState,
                onApply,
            ) {
                { picked: String? ->
                    shapeState.value = picked
                    // Picking a shape also shows the feather and inside/outside controls, because
                    // shapeState becomes non-null.
                    sendMask(clip, first, onApply, shapeState, featherState, invertState)
                }
            },
        )
        // Feather and inside/outside only apply once a shape is picked.
        if (shapeState.value != null) {
            val labelFeather: String = stringResource(id = R.string.clipInspector_feather)
            val valFeather: Float = featherState.floatValue
            val rangeFeather: ClosedFloatingPointRange<Float> = 0f.rangeTo(1f)
            // The formatter is remembered with no keys because it captures nothing. It truncates:
            // 0.375 becomes 37.5, then 37, and shows as "37%".
            val format: (Float) -> String = remember {
                {
                    val pct = (it * 100f).toInt()
                    "$pct%"
                }
            }
            // Moving the slider only updates featherState, so the displayed value follows the drag
            // without sending anything.
            val onChangeFeather: (Float) -> Unit = remember(featherState) {
                {
                    featherState.floatValue = it
                }
            }
            // The commit handler is keyed on every value it captures, so a new clip, first or
            // onApply replaces the lambda instead of leaving a stale capture.
            val onCommitFeather: () -> Unit = remember(
                clip,
                shapeState,
                first,
                featherState,
                invertState,
                onApply,
            ) {
                // Sending happens once per commit rather than on every slider step.
                MaskPanelSendAction(clip, first, onApply, shapeState, featherState, invertState)
            }
            ValueSlider(
                label = labelFeather,
                value = valFeather,
                range = rangeFeather,
                describe = format,
                onChange = onChangeFeather,
                onChangeFinished = onCommitFeather,
            )

            val arrangement: Arrangement.Horizontal = Arrangement.spacedBy(Spacing.xs)
            val alignment: Alignment.Vertical = Alignment.Top
            Row(
                modifier = Modifier,
                horizontalArrangement = arrangement,
                verticalAlignment = alignment,
            ) {
                val insideLabel: String = stringResource(id = R.string.phoneClipLook_keepInside)
                // In invertState, false means keep inside and true means keep outside, so this
                // chip is selected exactly when the outside chip is not.
                val insideSelected: Boolean = !invertState.value
                // Like the other handlers, this one is keyed on every captured holder and value,
                // so the chip never calls through an outdated clip or onApply.
                val onInside: () -> Unit = remember(
                    invertState,
                    clip,
                    shapeState,
                    first,
                    featherState,
                    onApply,
                ) {
                    KeepInsideAction(shapeState, clip, first, onApply, invertState, featherState)
                }
                ChoiceChip(
                    text = insideLabel,
                    selected = insideSelected,
                    onClick = onInside,
                )
                val outsideLabel: String = stringResource(id = R.string.phoneClipLook_keepOutside)
                // This chip is selected exactly when invertState is true, the opposite of the
                // inside chip.
                val outsideSelected: Boolean = invertState.value
                val onOutside: () -> Unit = remember(
                    invertState,
                    clip,
                    shapeState,
                    first,
                    featherState,
                    onApply,
                ) {
                    KeepOutsideAction(shapeState, clip, first, onApply, invertState, featherState)
                }
                ChoiceChip(
                    text = outsideLabel,
                    selected = outsideSelected,
                    onClick = onOutside,
                )
            }
        }
    }

    companion object {
        /**
         * Selects keep inside. The flag is set before the send, so sendMask reads false from the
         * holder.
         */
        internal fun chipFalse(
            invertState: MutableState<Boolean>,
            clip: Clip,
            first: JSONObject?,
            onApply: (JSONObject) -> Unit,
            shapeState: MutableState<String?>,
            featherState: MutableFloatState,
        ) {
            invertState.value = false
            // This sends even if invertState was already false, so tapping the selected chip sends
            // the mask again.
            sendMask(clip, first, onApply, shapeState, featherState, invertState)
        }

        /**
         * Selects keep outside, mirroring chipFalse with the flag set to true.
         */
        internal fun chipTrue(
            invertState: MutableState<Boolean>,
            clip: Clip,
            first: JSONObject?,
            onApply: (JSONObject) -> Unit,
            shapeState: MutableState<String?>,
            featherState: MutableFloatState,
        ) {
            invertState.value = true
            // Like chipFalse, this sends on every tap, whether or not the value changed.
            sendMask(clip, first, onApply, shapeState, featherState, invertState)
        }
    }
}
