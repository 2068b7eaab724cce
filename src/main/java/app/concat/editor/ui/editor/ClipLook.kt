/*
 * Builds three Compose editing panels for one clip (crop edges, the first mask, and motion slots),
 * each seeded from the clip's stored JSON and reporting changes as a JSONObject through onApply.
 * Each panel keeps its working values in state keyed by clip.id, so picking another clip reseeds
 * them from its fields. Sliders send only on onDone, while chips send at once. A panel always
 * rebuilds the whole field it owns (crop, masks or motion), and it sends JSON null when nothing is
 * left, so the receiver replaces the stored value instead of merging it.
 */
package app.concat.editor.ui.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.concat.editor.R
import app.concat.editor.api.Clip
import app.concat.editor.ui.components.ChoiceChip
import app.concat.editor.ui.components.ToolPanel
import app.concat.editor.ui.components.ValueSlider
import app.concat.editor.ui.theme.Spacing

import org.json.JSONArray
import org.json.JSONObject

// Crop, mask and animation panels for a clip. Each panel sends the whole value it
// edits through onApply.
internal val MASK_SHAPES: List<String?> =
    listOf(null, "linear", "mirror", "circle", "rectangle", "heart", "star")
/**
 * Offered for both the enter and the exit slot. "spin" appears here and in LOOPS, and moveLabel
 * gives it one label for both.
 */
internal val ENTRANCES =
    listOf(
        "fade", "slide-left", "slide-right", "slide-up", "slide-down", "zoom-in", "zoom-out",
        "pop", "drop", "rise", "spin", "flip", "swing", "squash",
    )
/**
 * Moves shown only while the loop slot is selected.
 */
internal val LOOPS = listOf("pulse", "heartbeat", "float", "wiggle", "sway", "jitter", "spin", "flicker", "breathe")

/** A horizontally scrolling row of choice chips. */
@Composable
internal fun <T> Chips(
    list: List<T>,
    current: T,
    label: @Composable (T) -> String,
    onPick: (T) -> Unit,
) {
    // The row scrolls sideways, so a long list such as ENTRANCES keeps its chips on one line
    // instead of wrapping.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
        verticalAlignment = Alignment.Top,
    ) {
        for (item in list) {
            // A chip counts as selected by plain equality with current, so a null entry such as
            // the first of MASK_SHAPES is selected when current is null.
            ChoiceChip(label(item), current == item, { onPick(item) })
        }
    }
}

/** The numeric field, else the fallback; a NaN value counts as missing. */
private fun JSONObject?.number(
    key: String,
    fallback: Double,
): Double = this?.optDouble(key, fallback)?.takeUnless { it.isNaN() } ?: fallback

// --- Crop ------------------------------------------------------------------

/**
 * Per-edge crop sliders. Each edge is capped so the kept area stays at least 10%
 * of the frame in either axis.
 */
@Composable
fun CropPanel(
    clip: Clip,
    onApply: (JSONObject) -> Unit,
    onClose: () -> Unit,
) {
    // A null crop makes every edge below fall back to 0.
    val source = clip.crop
    // Because of the remember key, these values survive recomposition but reset when another clip
    // is shown, even if this clip's crop changes meanwhile.
    val left = remember(clip.id) { mutableFloatStateOf(source.number("left", 0.0).toFloat()) }
    val top = remember(clip.id) { mutableFloatStateOf(source.number("top", 0.0).toFloat()) }
    val right = remember(clip.id) { mutableFloatStateOf(source.number("right", 0.0).toFloat()) }
    val bottom = remember(clip.id) { mutableFloatStateOf(source.number("bottom", 0.0).toFloat()) }

    // Truncates rather than rounds, so 0.256 shows as "25%".
    fun percent(value: Float): String = "${(value * 100).toInt()}%"

    // Caps an edge so it and its opposite edge together remove at most 90%. For example, right =
    // 0.3 gives left the range 0..0.6. When the opposite edge is 0.9 or more, the range shrinks to
    // 0..0 instead of going negative.
    fun room(other: Float): ClosedFloatingPointRange<Float> = 0f..(0.9f - other).coerceAtLeast(0f)

    // Both close and done only dismiss the panel, because every edit has already been sent.
    ToolPanel(
        title = stringResource(R.string.clipInspector_crop),
        onClose = onClose,
        onDone = onClose,
        actions = { CropPanelReset(left, top, right, bottom, onApply) },
    ) {
        // Each slider's range depends on the current value of its opposite edge, so moving one
        // edge narrows the other on the next recomposition.
        ValueSlider(stringResource(R.string.common_left), left.floatValue, room(right.floatValue), ::percent, { left.floatValue = it }, onChangeFinished = CropPanelSend3(onApply, left, top, right, bottom))
        ValueSlider(stringResource(R.string.common_right), right.floatValue, room(left.floatValue), ::percent, { right.floatValue = it }, onChangeFinished = CropPanelSend6(onApply, left, top, right, bottom))
        ValueSlider(stringResource(R.string.common_top), top.floatValue, room(bottom.floatValue), ::percent, { top.floatValue = it }, onChangeFinished = CropPanelSend9(onApply, left, top, right, bottom))
        ValueSlider(stringResource(R.string.common_bottom), bottom.floatValue, room(top.floatValue), ::percent, { bottom.floatValue = it }, onChangeFinished = CropPanelSendAction(onApply, left, top, right, bottom))
    }
}

// Sends all four edges together, so a change to one edge never drops the others.
internal fun sendCrop(
    onApply: (JSONObject) -> Unit,
    leftState: MutableFloatState,
    topState: MutableFloatState,
    rightState: MutableFloatState,
    bottomState: MutableFloatState,
) {
    val left = leftState.floatValue
    val top = topState.floatValue
    val right = rightState.floatValue
    val bottom = bottomState.floatValue
    // Edges at zero or below count as no crop. For example, all four at 0 send "crop": null
    // rather than an object of zeros.
    val crop =
        if (left <= 0f && top <= 0f && right <= 0f && bottom <= 0f) {
            JSONObject.NULL
        } else {
            JSONObject()
                .put("left", left.toDouble())
                .put("top", top.toDouble())
                .put("right", right.toDouble())
                .put("bottom", bottom.toDouble())
        }
    onApply(JSONObject().put("crop", crop))
}

// --- Mask ------------------------------------------------------------------

@Composable
internal fun shapeLabel(key: String?): String =
    when (key) {
        // The null key is the "none" chip, which removes the first mask when it is picked.
        null -> stringResource(R.string.phoneCommon_none)
        "linear" -> stringResource(R.string.mediaPane_shapeLine)
        "mirror" -> stringResource(R.string.phoneClipLook_band)
        "circle" -> stringResource(R.string.mask_circle)
        "rectangle" -> stringResource(R.string.phoneClipLook_box)
        "heart" -> stringResource(R.string.mask_heart)
        "star" -> stringResource(R.string.mask_star)
        else -> key.replaceFirstChar { it.uppercase() }
    }

/**
 * Edits the clip's first mask as a shape mask: shape, feather and invert. The masks
 * after it are sent back unchanged.
 */
@Composable
fun MaskPanel(
    clip: Clip,
    onApply: (JSONObject) -> Unit,
    onClose: () -> Unit,
) {
    // Only the first mask is edited here; a clip with no masks starts with no shape, feather 0 and
    // invert off. The clip is kept as the panel opened on it, so after "none" took its first mask
    // off, the masks that followed it are still the ones sent behind it.
    val opened = remember(clip.id) { clip }
    val current = opened.masks.firstOrNull()
    // An empty or absent source shape reads as null. A first mask that is not a shape mask
    // therefore shows "none" selected.
    val shape = remember(clip.id) {
        mutableStateOf(
            (current?.optJSONObject("source")?.optString("shape"))?.takeIf { it.isNotEmpty() },
        )
    }
    val feather = remember(clip.id) { mutableFloatStateOf(current.number("feather", 0.0).toFloat()) }
    val invert = remember(clip.id) { mutableStateOf(current?.optBoolean("invert") ?: false) }

    ToolPanel(
        title = stringResource(R.string.mask_title),
        onClose = onClose,
        onDone = onClose,
    ) {
        // Picking a chip sends at once, while feather waits for the slider's release.
        MaskPanelBody(shape, opened, current, feather, invert, onApply)(this)
    }
}

// Reads the state values current at call time, so chip handlers set shape or invert first and
// then call send.
internal fun sendMask(
    clip: Clip,
    current: JSONObject?,
    onApply: (JSONObject) -> Unit,
    shapeState: MutableState<String?>,
    featherState: MutableFloatState,
    invertState: MutableState<Boolean>,
) {
    val feather = featherState.floatValue
    val shape = shapeState.value
    val invert = invertState.value
    // Masks after the first are passed through untouched and placed after the edited one,
    // keeping their order.
    val tail = clip.masks.drop(1)
    val list = JSONArray()
    // With no shape picked, nothing is put in front of the tail, so sending "none" removes the
    // first mask and keeps the rest.
    if (shape != null) {
        val previous = current?.optJSONObject("source")?.optString("shape")
        list.put(
            if (current != null && previous == shape) {
                JSONObject(current.toString())
            } else {
                // A new shape builds a fresh mask but carries over a non-empty id, so the mask
                // keeps its identity.
                JSONObject().apply { current?.optString("id")?.takeIf { it.isNotEmpty() }?.let { put("id", it) } }
                    .put("source", JSONObject().put("kind", "shape").put("shape", shape))
            }.put("feather", feather.toDouble()).put("invert", invert),
        )
    }
    for (item in tail) list.put(item)
    onApply(JSONObject().put("masks", list))
}

// --- Animation --------------------------------------------------------------

@Composable
internal fun moveLabel(key: String?): String =
    when (key) {
        null -> stringResource(R.string.phoneCommon_none)
        "fade" -> stringResource(R.string.motion_fade)
        "slide-left" -> stringResource(R.string.phoneClipLook_slideLeft)
        "slide-right" -> stringResource(R.string.phoneClipLook_slideRight)
        "slide-up" -> stringResource(R.string.phoneClipLook_slideUp)
        "slide-down" -> stringResource(R.string.phoneClipLook_slideDown)
        "zoom-in" -> stringResource(R.string.phoneClipLook_zoomIn)
        "zoom-out" -> stringResource(R.string.phoneClipLook_zoomOut)
        "pop" -> stringResource(R.string.motion_pop)
        "drop" -> stringResource(R.string.motion_drop)
        "rise" -> stringResource(R.string.motion_rise)
        "spin" -> stringResource(R.string.motion_spin)
        "flip" -> stringResource(R.string.motion_flip)
        "swing" -> stringResource(R.string.motion_swing)
        "squash" -> stringResource(R.string.motion_squash)
        "pulse" -> stringResource(R.string.motion_pulse)
        "heartbeat" -> stringResource(R.string.motion_heartbeat)
        "float" -> stringResource(R.string.motion_float)
        "wiggle" -> stringResource(R.string.motion_wiggle)
        "sway" -> stringResource(R.string.motion_sway)
        "jitter" -> stringResource(R.string.motion_jitter)
        "flicker" -> stringResource(R.string.motion_flicker)
        "breathe" -> stringResource(R.string.motion_breathe)
        else -> key.replace('-', ' ').replaceFirstChar { it.uppercase() }
    }

/**
 * The clip's motion slots on one panel. Each slot has a move and a duration in
 * seconds; the loop keeps its stored amount.
 */
@Composable
fun AnimationPanel(
    clip: Clip,
    onApply: (JSONObject) -> Unit,
    onClose: () -> Unit,
) {
    // The slot being edited. It starts on Enter each time another clip is shown.
    val phase = remember(clip.id) { mutableStateOf(Phase.Enter) }
    val motion = clip.motion
    // Edits for every slot are staged here; sendMotion ships them all together.
    val kind =
        remember(clip.id) {
            // One stored move per slot, with null for a slot that is absent or has an empty kind.
            // These maps are plain maps rather than state, so writing to them does not recompose
            // by itself.
            Phase.entries
                .associateWith { motion?.optJSONObject(it.field)?.optString("kind")?.takeIf(String::isNotEmpty) }
                .toMutableMap()
        }
    val seconds =
        remember(clip.id) {
            Phase.entries
                .associateWith { (motion?.optJSONObject(it.field).number("seconds", if (it == Phase.Loop) 1.0 else 0.5)).toFloat() }
                .toMutableMap()
        }
    // The shown move and duration belong to the selected slot only. They are copied back into the
    // maps before any send.
    val kindShown = remember(clip.id) { mutableStateOf(kind[Phase.Enter]) }
    val secondsShown = remember(clip.id) { mutableFloatStateOf(seconds.getValue(Phase.Enter)) }

    // The limit follows the selected slot: the loop gets 4 s, and other slots get half the clip's
    // duration within 0.1..3 s. For example, a 5 s clip allows 2.5 s, a 10 s clip allows 3 s, and
    // a 0.1 s clip allows 0.1 s.
    val maxSeconds = if (phase.value == Phase.Loop) 4f else (clip.duration / 2).coerceIn(0.1, 3.0).toFloat()
    ToolPanel(
        title = stringResource(R.string.phoneClipLook_animation),
        onClose = onClose,
        onDone = onClose,
    ) {
        AnimationPanelContent(kindShown, kind, phase, seconds, secondsShown, motion ?: JSONObject(), onApply, maxSeconds)
    }
}

// Writes back the selected slot's shown values first. Without that step, the edit just made
// would be missing from what is sent.
internal fun sendMotion(
    kind: MutableMap<Phase, String?>,
    seconds: MutableMap<Phase, Float>,
    motion: JSONObject?,
    onApply: (JSONObject) -> Unit,
    phase: MutableState<Phase>,
    kindShown: MutableState<String?>,
    secondsShown: MutableFloatState,
) {
    kind[phase.value] = kindShown.value
    seconds[phase.value] = secondsShown.floatValue
    val next = JSONObject()
    for (slot in Phase.entries) {
        // A slot with no move is left out, which clears it.
        val slotKind = kind[slot] ?: continue
        val value =
            JSONObject()
                .put("kind", slotKind)
                .put("seconds", seconds.getValue(slot).toDouble())
        if (slot == Phase.Loop) {
            // The loop amount is always taken from the clip's stored motion, not staged.
            // Without a stored value it is 1.0.
            value.put("amount", motion?.optJSONObject("loop").number("amount", 1.0))
        }
        next.put(slot.field, value)
    }
    // When every slot is empty, motion is sent as null rather than as an empty object.
    onApply(JSONObject().put("motion", if (next.length() == 0) JSONObject.NULL else next))
}
