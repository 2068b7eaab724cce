/*
 * Compose tool panels for the clip editor, each wrapped in a ToolPanel whose done and revert
 * actions both just close, except the text panel, which saves on done. The slider panels keep a
 * local raw value remembered per clip id: slider drags only update that value, and the caller's
 * apply callback fires when the slider commits or a preset chip is tapped. PackagePanel reads the
 * catalogue and editor view-model flows and works out which packages the selected clip already has
 * on the current shelf. It then adds or removes those links through the editor, and LinkStrength
 * edits one parameter of the chosen link live. Aspect and background panels just report the picked
 * choice or a small JSON description to their caller.
 */
package app.concat.editor.ui.editor

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.concat.editor.R
import app.concat.editor.api.AppliedEffect
import app.concat.editor.api.Clip
import app.concat.editor.api.ClipKind
import app.concat.editor.api.PackageInfo
import app.concat.editor.api.ParamInfo
import app.concat.editor.api.ProjectView
import app.concat.editor.ui.components.ChoiceChip
import app.concat.editor.ui.components.ConcatIcon
import app.concat.editor.ui.components.GhostButton
import app.concat.editor.ui.components.PanelLabel
import app.concat.editor.ui.components.ToolPanel
import app.concat.editor.ui.components.ValueSlider
import app.concat.editor.ui.icons.ConcatIcons
import app.concat.editor.ui.theme.ConcatColors
import app.concat.editor.ui.theme.ConcatType
import app.concat.editor.ui.theme.Radii
import app.concat.editor.ui.theme.Spacing
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow
import org.json.JSONObject

// ── Speed : a log2 slider plus presets ───────────────────────────────────────

private val SPEEDS = listOf(0.25, 0.5, 1.0, 1.5, 2.0, 3.0, 5.0)

/**
 * Clamping to 0.001 keeps ln away from zero and negatives, which would give -Infinity or NaN; e.g.
 * log2(0.1) ≈ -3.32 and log2(10.0) ≈ 3.32, so the slider below is centred on 1x at raw 0.
 */
private fun log2(value: Double): Double = ln(value.coerceAtLeast(0.001)) / ln(2.0)

// Truncates to two decimals.
private fun roundSpeed(value: Double): Double = (value * 100).toInt() / 100.0

/**
 * The slider works in log2 space so that halving and doubling the speed move it by equal
 * distances. Only the committed value, raised back through 2^raw and truncated, reaches onApply.
 */
@Composable
fun SpeedPanel(clip: Clip, onApply: (Double) -> Unit, onClose: () -> Unit) {
    // Keyed on clip.id so that choosing another clip restarts the slider from that clip's speed
    // instead of keeping the old drag position.
    var raw by remember(clip.id) { mutableFloatStateOf(log2(clip.speed).toFloat()) }
    ToolPanel(stringResource(R.string.common_speed), onClose = onClose, onDone = onClose) {
        // Format converts back from log space for display, e.g. raw 1.0 shows "2.00x"; onCommit
        // truncates, so a drag ending at 2^raw = 1.4999 applies 1.49.
        ValueSlider(
            label = stringResource(R.string.common_speed),
            value = raw,
            range = log2(0.1).toFloat()..log2(10.0).toFloat(),
            describe = { v -> "%.2fx".format(2.0.pow(v.toDouble())) },
            onChange = { raw = it },
            onChangeFinished = { onApply(roundSpeed(2.0.pow(raw.toDouble()))) },
        )
        // Horizontally scrollable because seven preset chips may not fit across a narrow panel.
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
            // Labels use toString below 1x (0.25 → "0.25x") and the integer part above it, with
            // ".5" added for fractional presets (1.5 → "1.5x", 3.0 → "3x"). A tap moves the slider
            // to the preset and applies it at once, without waiting for a commit.
            SPEEDS.forEach { v ->
                val label = (if (v < 1.0) v.toString() else "${v.toInt()}${if (v % 1.0 == 0.0) "" else ".5"}") + "x"
                ChoiceChip(text = label, selected = abs(clip.speed - v) < 0.001, onClick = { raw = log2(v).toFloat(); onApply(v) })
            }
        }
        // Shows the clip's current duration and speed from the clip model, so it only changes
        // after the caller applies a new speed and passes the updated clip back in.
        PanelLabel(stringResource(R.string.phonePanels_duration, "%.1f".format(clip.duration), "%.2f".format(clip.speed)))
    }
}

// ── Volume : a slider, presets and mute ──────────────────────────────────────

@Composable
fun VolumePanel(clip: Clip, onApply: (Double) -> Unit, onMute: () -> Unit, onClose: () -> Unit) {
    // Volume is a linear gain from 0 (silent) to 2 (200%), remembered per clip like the speed
    // slider.
    var raw by remember(clip.id) { mutableFloatStateOf(clip.volume.toFloat()) }
    // Unlike SpeedPanel, the volume commit sends raw as it is, with no rounding.
    ToolPanel(stringResource(R.string.phoneCommon_volume), onClose = onClose, onDone = onClose) {
        ValueSlider(
            label = stringResource(R.string.phoneCommon_volume),
            value = raw,
            range = 0f..2f,
            describe = { v -> "${(v * 100).toInt()}%" },
            onChange = { raw = it },
            onChangeFinished = { onApply(raw.toDouble()) },
        )
        // A preset chip is selected only when the clip's stored volume is within 0.001 of it, so a
        // value dragged to 0.73 leaves every chip unselected.
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.Top) {
            listOf(0.0, 0.5, 1.0, 1.5, 2.0).forEach { v ->
                ChoiceChip(text = "${(v * 100).toInt()}%", selected = abs(clip.volume - v) < 0.001, onClick = { raw = v.toFloat(); onApply(v) })
            }
        }
        // The mute toggle appears only for video clips; onMute is left to the caller to flip, and
        // the label and selection follow clip.muted when the clip comes back.
        if (clip.kind == ClipKind.Video) {
            ChoiceChip(
                text = stringResource(if (clip.muted) R.string.phonePanels_mutedTap else R.string.phonePanels_muteClip),
                selected = clip.muted,
                onClick = onMute,
            )
        }
    }
}

// ── Opacity ──────────────────────────────────────────────────────────────────

@Composable
fun OpacityPanel(clip: Clip, onApply: (Double) -> Unit, onClose: () -> Unit) {
    // Opacity runs from fully transparent (0) to fully opaque (1), shown as a whole percentage,
    // e.g. 0.456 → "45%".
    var raw by remember(clip.id) { mutableFloatStateOf(clip.opacity.toFloat()) }
    ToolPanel(stringResource(R.string.common_opacity), onClose = onClose, onDone = onClose) {
        ValueSlider(
            label = stringResource(R.string.common_opacity),
            value = raw,
            range = 0f..1f,
            describe = { v -> "${(v * 100).toInt()}%" },
            onChange = { raw = it },
            onChangeFinished = { onApply(raw.toDouble()) },
        )
    }
}

// ── Fade : in and out ────────────────────────────────────────────────────────

@Composable
fun FadePanel(clip: Clip, onApply: (Double, Double) -> Unit, onClose: () -> Unit) {
    // The fade cap is half the clip, kept between 0.1 and 5 seconds: a 3 s clip allows 1.5 s per
    // fade, a 20 s clip 5 s, and a 0.1 s clip 0.1 s. It is worked out again on every
    // recomposition.
    val max = (clip.duration / 2).coerceIn(0.1, 5.0).toFloat()
    // Stored fades longer than the cap are clamped down when the panel opens. The state is keyed
    // only on clip.id, so it is not clamped again if the duration changes while the panel stays
    // open.
    var fadeIn by remember(clip.id) { mutableFloatStateOf(clip.fadeIn.toFloat().coerceAtMost(max)) }
    var fadeOut by remember(clip.id) { mutableFloatStateOf(clip.fadeOut.toFloat().coerceAtMost(max)) }
    // Both sliders commit the pair together, so moving one fade always re-sends the other's
    // current value as well.
    ToolPanel(stringResource(R.string.motion_fade), onClose = onClose, onDone = onClose) {
        ValueSlider(
            label = stringResource(R.string.clipInspector_fadeIn),
            value = fadeIn,
            range = 0f..max,
            describe = { v -> "%.1fs".format(v) },
            onChange = { fadeIn = it },
            onChangeFinished = { onApply(fadeIn.toDouble(), fadeOut.toDouble()) },
        )
        ValueSlider(
            label = stringResource(R.string.clipInspector_fadeOut),
            value = fadeOut,
            range = 0f..max,
            describe = { v -> "%.1fs".format(v) },
            onChange = { fadeOut = it },
            onChangeFinished = { onApply(fadeIn.toDouble(), fadeOut.toDouble()) },
        )
    }
}

// ── Text ─────────────────────────────────────────────────────────────────────

/** The swatches the text tool offers. */
val TEXT_COLOURS = listOf("#ffffff", "#000000", "#cbf53f", "#ffd60a", "#ff9f0a", "#ff375f", "#bf5af2", "#0a84ff", "#30d158")

/**
 * AndroidColor.parseColor throws on a string it cannot parse; any such failure falls back to white
 * rather than breaking composition.
 */
fun colourOf(hex: String): Color = try {
    Color(AndroidColor.parseColor(hex))
} catch (e: Exception) {
    Color.White
}

/**
 * A null clip means a new text is being added. A caption flag only changes the title and adds a
 * note; the saved values are the same either way.
 */
@Composable
fun TextPanel(clip: Clip? = null, onSave: (String, Double, String, Double) -> Unit, onClose: () -> Unit, caption: Boolean = false) {
    val existing = clip?.text
    // The clip's text JSON is read once per clip id. Missing keys fall back to empty content, size
    // 0.07, white and weight 700, the same defaults used when there is no clip at all.
    var content by remember(clip?.id) { mutableStateOf(existing?.optString("content") ?: "") }
    var size by remember(clip?.id) { mutableFloatStateOf(((existing?.optDouble("fontSize", 0.07) ?: 0.07)).toFloat()) }
    var colour by remember(clip?.id) { mutableStateOf(existing?.optString("color", "#ffffff") ?: "#ffffff") }
    var weight by remember(clip?.id) { mutableStateOf(existing?.optDouble("fontWeight", 700.0) ?: 700.0) }
    // A new text goes straight to the keyboard; editing an existing one doesn't.
    val focus = remember { FocusRequester() }
    // Focus is requested after the field has been composed; keying on clip?.id repeats this only
    // when the panel switches to a different clip or to a new text.
    LaunchedEffect(clip?.id) { if (clip == null) focus.requestFocus() }

    // Done saves only non-blank content, trimmed of surrounding whitespace, and then closes in
    // every case; revert closes without saving. Size, colour and weight changes are therefore kept
    // only through done.
    ToolPanel(
        title = stringResource(if (clip == null) R.string.phonePanels_addText else if (caption) R.string.phonePanels_caption else R.string.common_text),
        onDone = { if (content.isNotBlank()) onSave(content.trim(), size.toDouble(), colour, weight); onClose() },
        onClose = onClose,
    ) {
        // Shown only in caption mode, above the text field.
        if (caption) PanelLabel(stringResource(R.string.phonePanels_captionNote))
        BasicTextField(
            value = content,
            onValueChange = { content = it },
            textStyle = ConcatType.title.copy(color = ConcatColors.fg),
            cursorBrush = SolidColor(ConcatColors.accent),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            maxLines = 4,
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxWidth()) {
                    // The placeholder checks isEmpty, not isBlank, so typing only spaces hides it
                    // even though done would then save nothing.
                    if (content.isEmpty()) Text(stringResource(R.string.phonePanels_enterText), style = ConcatType.title, color = ConcatColors.fgDim)
                    inner()
                }
            },
        )
        // Weight is bucketed for display: below 600 is regular, 600 to 799 bold and 800 or more
        // black. Picking a chip snaps the weight to 400, 700 or 900, so a stored 650 shows as bold
        // until a chip is tapped.
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.Top) {
            ChoiceChip(stringResource(R.string.textPanel_regular), selected = weight < 600, onClick = { weight = 400.0 })
            ChoiceChip(stringResource(R.string.textPanel_bold), selected = weight >= 600 && weight < 800, onClick = { weight = 700.0 })
            ChoiceChip(stringResource(R.string.phonePanels_black), selected = weight >= 800, onClick = { weight = 900.0 })
        }
        // The size is a fraction shown as a whole number, e.g. 0.07 → "7". Only a preview callback
        // is given, so dragging changes local state and nothing is applied until done.
        ValueSlider(stringResource(R.string.common_size), size, 0.03f..0.20f, { v -> (v * 100).toInt().toString() }, { size = it })
        // Colours are compared case-insensitively, so a stored "#FFFFFF" still marks the white
        // swatch.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
            TEXT_COLOURS.forEach { id ->
                val on = id.equals(colour, ignoreCase = true)
                // Border is drawn before the inner padding and the second clip, so a selected
                // swatch shows a 2dp accent ring with a 4dp gap around the colour disc. An
                // unselected swatch has a 1dp line with no gap.
                Box(
                    modifier = Modifier
                        .size(32.dp).clip(CircleShape)
                        .border(if (on) 2.dp else 1.dp, if (on) ConcatColors.accent else ConcatColors.lineStrong, CircleShape)
                        .padding(if (on) 4.dp else 0.dp)
                        .clip(CircleShape).background(colourOf(id))
                        .clickable { colour = id },
                )
            }
        }
    }
}

// ── Package : one shelf per surface ──────────────────────────────────────────

/** The package kinds a shelf offers: audio effects join the effects shelf for a clip with sound. */
internal fun kinds(shelf: Shelf, clip: Clip?): Set<String> = when (shelf) {
    Shelf.Effects -> if (clip?.kind?.hasSound == true) setOf("effect", "audio") else setOf("effect")
    Shelf.Filters -> setOf("filter")
    Shelf.Transitions -> setOf("transition")
}

/** A surface shows the packages of its kinds plus what this clip has applied. */
@Composable
fun PackagePanel(shelf: Shelf, catalogue: CatalogueViewModel, editor: EditorViewModel, onMore: () -> Unit, onClose: () -> Unit) {
    // Both flows are collected with the lifecycle, so the panel recomposes whenever the catalogue
    // or the editor state changes.
    val cat by catalogue.ui.collectAsStateWithLifecycle()
    val ui by editor.ui.collectAsStateWithLifecycle()
    val view = ui.view
    // The clip is null when there is no project view or nothing is selected, and every add or
    // remove path below is disabled in that case.
    val clip = view?.clip(ui.selected)
    // The package kinds this shelf shows for the selected clip, as returned by kinds.
    val wanted = kinds(shelf, clip)

    // Keyed on Unit, so the catalogue load is asked for once each time the panel enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) { catalogue.load() }

    // Each entry keeps its group name and its index in that list, because removal and setLink
    // address an application by group and position.
    val offered = cat.packages.filter { wanted.contains(it.kind) }
    // This clip's applications on this surface, index kept for remove/strength.
    val applied = if (clip != null) buildList {
        if (wanted.contains("audio")) clip.filters.forEachIndexed { i, e -> add(Triple("filters", i, e)) }
        // A video effect whose id the catalogue does not know is grouped with the "effect" kind,
        // so it still shows on the effects shelf and can be removed there.
        clip.videoEffects.forEachIndexed { i, e ->
            val k = catalogue.find(e.id)?.kind
            // A transition clip shows its whole video-effects chain.
            val mine = when {
                clip.kind == ClipKind.Transition -> true
                k != null -> wanted.contains(k)
                else -> wanted.contains("effect") // unknown kinds group with effects
            }
            if (mine) add(Triple("videoEffects", i, e))
        }
    } else emptyList()
    // Tile selection checks only ids, so the same package applied twice shows as one selected
    // tile.
    val appliedIds = applied.map { it.third.id }.toSet()

    ToolPanel(
        title = stringResource(shelf.title),
        onDone = onClose,
        onClose = onClose,
        actions = {
            GhostButton(
                stringResource(R.string.common_all), icon = ConcatIcons.search,
                onClick = onMore, modifier = Modifier.padding(end = Spacing.sm), height = 32.dp,
            )
        },
        contentPadding = PaddingValues(vertical = Spacing.xs),
    ) {
        // Only the first matching status line is shown, and the tile row below is drawn in every
        // case, greyed out when no clip is selected.
        when {
            !cat.loaded -> PanelLabel(stringResource(R.string.phoneCommon_loading), Modifier.padding(horizontal = Spacing.lg))
            cat.error != null -> PanelLabel(cat.error ?: "", Modifier.padding(horizontal = Spacing.lg))
            clip == null && shelf != Shelf.Transitions -> PanelLabel(stringResource(R.string.phoneCatalogue_selectToApply), Modifier.padding(horizontal = Spacing.lg))
        } // (transitions need no selected clip)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(horizontal = Spacing.lg)) {
            // No "none" tile for transitions.
            if (shelf != Shelf.Transitions) item("none") {
                PackageTileSmall(stringResource(R.string.phoneCommon_none), brush = null, selected = applied.isEmpty(), enabled = clip != null) {
                    // clip!! holds here because the tile is enabled only when clip is non-null, so
                    // the click cannot fire without a clip.
                    editor.removeLinks(clip!!.id, applied.map { (g, i, _) -> g to i })
                }
            }
            // Tiles are keyed by package id so that selection and scroll position follow the
            // package as the list changes. A tap toggles the package: it removes the link if
            // applied, otherwise adds it.
            items(offered, key = { it.id }) { pkg ->
                val on = pkg.id in appliedIds
                // Transitions go in at the playhead when no clip is selected.
                PackageTileSmall(label = pkg.name, brush = tileColour(pkg), selected = on, enabled = clip != null || shelf == Shelf.Transitions) {
                    if (clip != null || shelf == Shelf.Transitions) {
                        if (on) applied.first { it.third.id == pkg.id }.let { (g, i, _) -> editor.removeLink(clip!!.id, g, i) }
                        else editor.applyPackage(pkg.kind, pkg.id, pkg.name)
                    }
                }
            }
        }
        // Strength for the last application on this surface (video effects rank
        // after filters): its intensity parameter, else its first numeric one.
        val focused = applied.maxByOrNull { (g, i, _) -> if (g == "videoEffects") i + 1000 else i }
        // Metadata comes from the catalogue, so an application the catalogue cannot find gets no
        // slider.
        val fxMeta = focused?.let { catalogue.find(it.third.id) }
        // The package's declared intensity parameter wins; otherwise the first param typed "float"
        // or "int" is used.
        val knob = fxMeta?.params?.firstOrNull { it.key == fxMeta.intensity }
            ?: fxMeta?.params?.firstOrNull { it.type == "float" || it.type == "int" }
        // Transition clips never get a strength slider, even when an effect is focused.
        if (clip != null && clip.kind != ClipKind.Transition && focused != null && fxMeta != null && knob != null) {
            LinkStrength(clip, focused.first, focused.second, focused.third, fxMeta, knob, editor)
        }
    }
}

/**
 * Every drag goes straight to the editor through setLink with the updated param, so the change is
 * live and there is no separate commit step.
 */
@Composable
internal fun LinkStrength(clip: Clip, group: String, index: Int, link: AppliedEffect, meta: PackageInfo, p: ParamInfo, editor: EditorViewModel) {
    // Keyed on clip, group, index and link id, so a change of focus to another application starts
    // the slider from that link's stored value, or from the param default if none is stored.
    var raw by remember(clip.id, group, index, link.id) { mutableFloatStateOf((link.params[p.key] ?: p.default).toFloat()) }
    Column(
        Modifier.padding(horizontal = Spacing.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The slider is labelled with the package name alone for its intensity param, otherwise
        // with the name plus the param label in lower case, e.g. "Glow radius".
        ValueSlider(
            label = if (p.key == meta.intensity) meta.name else "${meta.name} ${p.label.lowercase()}",
            value = raw,
            range = p.min.toFloat()..p.max.toFloat().coerceAtLeast(p.min.toFloat() + 1e-3f),
            describe = { v -> if (p.type == "int" || p.step >= 1.0) "%.0f%s".format(v, p.unit) else "%.2f%s".format(v, p.unit) },
            onChange = {
                raw = it
                editor.setLink(clip.id, group, index, link.withParam(p.key, it.toDouble()))
            },
        )
    }
}

/**
 * Since the brush is never null here, only the "none" tile, which passes null, draws the eye-off
 * icon.
 */
@Suppress("UNUSED_PARAMETER")
private fun tileColour(pkg: PackageInfo): Brush =
    // Every tile gets the same raised launch colour.
    SolidColor(ConcatColors.launchRaised)

/**
 * A null brush marks the "none" tile: raised background and eye-off icon. A real tile shows a
 * check badge only while selected.
 */
@Composable
private fun PackageTileSmall(label: String, brush: Brush?, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Column(Modifier.width(64.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        val shape = RoundedCornerShape(Radii.md)
        // Unselected tiles still get a border, but it is 0dp and transparent, so the clickable
        // area and size do not change with selection.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(64.dp).clip(shape)
                .then(if (brush != null) Modifier.background(brush) else Modifier.background(ConcatColors.raised))
                .border(if (selected) 2.dp else 0.dp, if (selected) ConcatColors.accent else Color.Transparent, shape)
                .clickable(enabled = enabled, onClick = onClick),
        ) {
            // The check badge is never shown on the "none" tile; its selection shows only through
            // the accent border and label colour.
            if (brush == null) {
                ConcatIcon(ConcatIcons.eyeOff, color = ConcatColors.fgMuted, size = 22.dp)
            } else if (selected) {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier.size(22.dp).clip(CircleShape).background(ConcatColors.accent),
                ) { ConcatIcon(ConcatIcons.check, color = ConcatColors.onAccent, size = 14.dp) }
            }
        }
        Spacer(Modifier.height(Spacing.xs))
        // Label colour takes selection first, then enabled state: selected is accent, enabled is
        // normal text, disabled is dimmed.
        Text(label, style = ConcatType.caption, color = if (selected) ConcatColors.accent else (if (enabled) ConcatColors.fg else ConcatColors.fgDim), maxLines = 1, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis)
    }
}

// ── Aspect : chips in a row, each drawn as its own frame ─────────────────────

@Composable
fun AspectPanel(view: ProjectView, onPick: (AspectChoice) -> Unit, onClose: () -> Unit) {
    // Every AspectChoice entry is shown, and a tap reports the choice without closing the panel.
    ToolPanel(stringResource(R.string.phonePanels_aspectRatio), onClose = onClose, onDone = onClose) {
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.md), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
            AspectChoice.entries.forEach { choice ->
                val selected = view.width * choice.height == view.height * choice.width
                Column(
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.clip(RoundedCornerShape(Radii.md)).clickable { onPick(choice) }.padding(Spacing.xs),
                ) {
                    // The preview frame fits its longer side to 44: 16:9 draws about 44×24.75 and
                    // 9:16 about 24.75×44, centred in a fixed 52dp box so the chips line up.
                    val ratio = choice.width.toFloat() / choice.height.toFloat()
                    val box = 44f
                    val boxW = if (ratio >= 1f) box else box * ratio
                    val boxH = if (ratio >= 1f) box / ratio else box
                    Box(Modifier.size(52.dp), contentAlignment = Alignment.Center) {
                        Box(Modifier.size(boxW.dp, boxH.dp).clip(RoundedCornerShape(4.dp))
                            .border(2.dp, if (selected) ConcatColors.accent else ConcatColors.fgMuted, RoundedCornerShape(4.dp)))
                    }
                    // The label turns accent together with the frame when the project ratio
                    // matches.
                    Text(choice.label, style = ConcatType.caption, color = if (selected) ConcatColors.accent else ConcatColors.fg)
                }
            }
        }
    }
}

// ── Background : blur or a solid colour ──────────────────────────────────────

private val BACKGROUNDS = listOf("#000000", "#ffffff", "#1e1e22", "#cbf53f", "#ff375f", "#0a84ff", "#ffd60a", "#bf5af2")

/**
 * Each tile reports a small JSON object and leaves applying it and closing to the caller.
 */
@Composable
fun BackgroundPanel(onPick: (JSONObject) -> Unit, onClose: () -> Unit) {
    ToolPanel(stringResource(R.string.clipInspector_background), onClose = onClose, onDone = onClose) {
        // Shown above the tiles on every open of the panel.
        PanelLabel(stringResource(R.string.phonePanels_backgroundNote))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
            // The blur tile uses this shared size and clip; the colour tiles below repeat the same
            // size and shape inline and add a border.
            val tile = Modifier.size(40.dp).clip(RoundedCornerShape(Radii.sm))
            // Blurred backdrop.
            Box(contentAlignment = Alignment.Center, modifier = tile.background(ConcatColors.raised).clickable {
                // Blur always reports a fixed amount of 0.6; the panel offers no control to change
                // it.
                onPick(JSONObject().put("kind", "blur").put("amount", 0.6))
            }) {
                Text(stringResource(R.string.clipInspector_backgroundBlur), style = ConcatType.caption, color = ConcatColors.fg)
            }
            // Each colour tile reports its hex string exactly as listed, under the "color" key.
            BACKGROUNDS.forEach { hex ->
                Box(Modifier
                    .size(40.dp).clip(RoundedCornerShape(Radii.sm))
                    .background(colourOf(hex))
                    .border(1.dp, ConcatColors.lineStrong, RoundedCornerShape(Radii.sm))
                    .clickable {
                        onPick(JSONObject().put("kind", "color").put("color", hex))
                    },
                )
            }
        }
    }
}
