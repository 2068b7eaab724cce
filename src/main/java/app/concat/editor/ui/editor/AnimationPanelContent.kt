/*
 * Builds the animation section of an editor panel from state the caller owns: phase chips, a label
 * for the current phase, animation choice chips and a length slider. Switching phase only copies
 * that phase's stored animation and seconds into shown and length. The motion is sent only when an
 * animation chip is tapped or the slider is released.
 */
package app.concat.editor.ui.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import app.concat.editor.R
import app.concat.editor.ui.components.ChoiceChip
import app.concat.editor.ui.components.ValueSlider
import app.concat.editor.ui.components.PanelLabel
import app.concat.editor.ui.theme.Spacing
import org.json.JSONObject

/**
 * The animation panel body: phase chips (comes on, while it's on screen, goes off),
 * the animation picker and, once one is picked, the length slider.
 */
@Composable
internal fun ColumnScope.AnimationPanelContent(
    shown: MutableState<String?>,
    kinds: MutableMap<Phase, String?>,
    phase: MutableState<Phase>,
    seconds: MutableMap<Phase, Float>,
    length: MutableFloatState,
    motion: JSONObject,
    onApply: (JSONObject) -> Unit,
    most: Float,
) {
    // Both the animation chips and the slider release call this, so each send reads the phase,
    // shown and length states as they are at that moment.
    fun send() = sendMotion(kinds, seconds, motion, onApply, phase, shown, length)
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
        verticalAlignment = Alignment.Top,
    ) {
        Phase.entries.forEach { p ->
            val badge = if (kinds[p] != null) " •" else ""
            // Switching phase swaps which animation is shown and the length it's edited against.
            ChoiceChip(stringResource(p.title) + badge, phase.value == p, {
                phase.value = p
                shown.value = kinds[p]
                // getValue throws when seconds has no entry for the phase, so seconds must hold
                // every Phase entry.
                length.floatValue = seconds.getValue(p)
            })
        }
    }
    PanelLabel(
        stringResource(
            when (phase.value) {
                Phase.Loop -> R.string.phoneClipLook_allAlong
                Phase.Enter -> R.string.phoneClipLook_comesOn
                else -> R.string.phoneClipLook_goesOff
            },
        ),
    )
    // Null heads the list as the no-animation choice; Loop offers LOOPS and every other phase
    // offers ENTRANCES.
    val options = listOf<String?>(null) + if (phase.value == Phase.Loop) LOOPS else ENTRANCES
    Chips(options, shown.value, { moveLabel(it) }) { type ->
        shown.value = type
        send()
    }
    if (shown.value != null) {
        // The value is capped at most so a longer stored length still fits the slider range;
        // dragging only updates length, and the motion is sent once on release.
        ValueSlider(
            label = stringResource(
                if (phase.value == Phase.Loop) R.string.phoneClipLook_oneLap else R.string.motion_length,
            ),
            value = length.floatValue.coerceAtMost(most),
            range = 0.1f..most,
            describe = { "%.1fs".format(it) },
            onChange = { length.floatValue = it },
            onChangeFinished = { send() },
        )
    }
}
