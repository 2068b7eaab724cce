/*
 * Shared Compose building blocks for the editor's screens: icons, round icon actions, pill
 * buttons, choice chips, a labelled slider, the tool bottom sheet, tool-strip buttons and field
 * labels. Every colour, type style, spacing and radius comes from the app's theme objects, so
 * these pieces stay visually uniform. ConcatIcon is the base that the others draw glyphs with, and
 * ToolPanel builds its close control from IconAction. None of them holds state beyond remembered
 * interaction sources and scroll position. Callers own every value such as selected, enabled or
 * the slider value, and receive changes only through the passed callbacks.
 */
package app.concat.editor.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.concat.editor.R
import app.concat.editor.ui.icons.ConcatIcons
import app.concat.editor.ui.theme.ConcatColors
import app.concat.editor.ui.theme.ConcatType
import app.concat.editor.ui.theme.Radii
import app.concat.editor.ui.theme.Spacing

/** An icon tinted with [color] and sized to [size] (22dp by default). */
@Composable
fun ConcatIcon(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    color: Color = ConcatColors.fg,
    size: Dp = 22.dp,
    contentDescription: String? = null,
) {
    // The size is appended after the caller's modifier, so a size the caller already set in that
    // modifier takes precedence over [size].
    Icon(imageVector = icon, contentDescription = contentDescription, modifier = modifier.size(size), tint = color)
}

/**
 * The standard round tap target, its glyph with [label] beside it. [label] is also the click label
 * and the icon's content description. [enabled] only dims and disables the action — never hides
 * it. [color] tints the glyph and the label.
 */
@Composable
fun IconAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = ConcatColors.fg,
    iconSize: Dp = 22.dp,
    buttonSize: Dp = 40.dp,
) {
    // Clip comes before clickable so the press ripple stays inside the circle. Alpha comes after
    // it, so a disabled action fades its glyph instead of vanishing. The glyphs are placeholder
    // shapes, so the label shows beside the glyph and the circle widens into a pill to hold it.
    Row(
        modifier = modifier
            .height(buttonSize)
            .widthIn(min = buttonSize)
            .clip(CircleShape)
            .clickable(enabled = enabled, onClickLabel = label, role = Role.Button, onClick = onClick)
            .alpha(if (enabled) 1f else 0.35f)
            .padding(horizontal = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // Passing label again as the content description gives screen readers a name even though
        // the glyph has no visible text.
        ConcatIcon(icon, color = color, size = iconSize, contentDescription = label)
        Spacer(Modifier.width(Spacing.xs))
        Text(text = label, color = color, maxLines = 1, style = ConcatType.label)
    }
}

/** Pill primary action — accent fill when enabled. Text-only by default; pass [icon] for an icon + label. */
@Composable
fun AccentButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    height: Dp = 40.dp,
) {
    // Disabled state is shown by swapping colours rather than by alpha: the text and icon use
    // fgDim and the fill drops to raised.
    val fg = if (enabled) ConcatColors.onAccent else ConcatColors.fgDim
    // A corner radius of half the height turns any height into a pill; at the default 40dp the
    // radius is 20dp, giving fully round ends.
    Row(
        modifier = modifier
            .height(height)
            .clip(RoundedCornerShape(height / 2))
            .background(if (enabled) ConcatColors.accent else ConcatColors.raised)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = Spacing.lg),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // With no icon the row holds only the text, so text-only buttons carry no stray leading
        // gap.
        if (icon != null) {
            ConcatIcon(icon, color = fg, size = 18.dp)
            // The gap is Spacing.xs plus 2dp, and GhostButton uses the same gap so both pill
            // styles line up.
            Spacer(Modifier.width(Spacing.xs + 2.dp))
        }
        // The font size is forced to 14sp over the label style, and a single line keeps the fixed
        // pill height from overflowing.
        Text(text = text, color = fg, maxLines = 1, style = ConcatType.label.copy(fontSize = 14.sp))
    }
}

/** Pill secondary action on a raised fill; dimmed when disabled. */
@Composable
fun GhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    height: Dp = 40.dp,
) {
    // Alpha is placed after background, so when disabled the raised fill keeps full strength and
    // only the icon and text fade to 0.4.
    Row(
        modifier = modifier
            .height(height)
            .clip(RoundedCornerShape(height / 2))
            .background(ConcatColors.raised)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = Spacing.lg)
            .alpha(if (enabled) 1f else 0.4f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The icon always uses fg; unlike AccentButton the colour never changes with enabled, and
        // dimming is left to the alpha above.
        if (icon != null) {
            ConcatIcon(icon, color = ConcatColors.fg, size = 18.dp)
            Spacer(Modifier.width(Spacing.xs + 2.dp))
        }
        Text(text = text, color = ConcatColors.fg, maxLines = 1, style = ConcatType.label.copy(fontSize = 14.sp))
    }
}

/** A selectable pill chip — accent-tinted and outlined when [selected]. */
@Composable
fun ChoiceChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // One shape value is shared by clip and border, so the outline follows exactly the clipped
    // rounded edge.
    val shape = RoundedCornerShape(16.dp)
    // The border is always drawn but transparent when unselected, so selecting a chip never
    // changes its size. Role.RadioButton tells accessibility services it is one choice among
    // several; the caller decides which chip is selected.
    Box(
        modifier = modifier
            .height(32.dp)
            .clip(shape)
            .background(if (selected) ConcatColors.accentSoft else ConcatColors.raised)
            .border(1.dp, if (selected) ConcatColors.accent else Color.Transparent, shape)
            .clickable(enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 14.dp)
            .alpha(if (enabled) 1f else 0.4f),
        contentAlignment = Alignment.Center,
    ) {
        // The label turns accent when selected to match the accent outline. When disabled it fades
        // with the alpha, while the fill and border keep full strength.
        Text(
            text = text,
            color = if (selected) ConcatColors.accent else ConcatColors.fg,
            maxLines = 1,
            style = ConcatType.label,
        )
    }
}

/**
 * A labelled slider with a live value readout. [describe] renders the current value; [onChangeFinished]
 * fires once on release.
 */
@Composable
fun ValueSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    describe: (Float) -> String,
    onChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    steps: Int = 0,
    onChangeFinished: () -> Unit = {},
) {
    Column(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = label, modifier = Modifier.weight(1f), color = ConcatColors.fgMuted, style = ConcatType.label)
            // The readout is built from the raw value, while the Slider below gets a clamped one.
            // With range 0f..1f and value 1.3f, the thumb sits at the end but the text shows
            // describe(1.3f).
            Text(text = describe(value), color = ConcatColors.accent, style = ConcatType.timecode)
        }
        // coerceIn throws on an empty range, so the caller must pass a range whose start is not
        // above its end. A steps value of 0 keeps the slider continuous, and any positive count
        // adds that many snap points between the ends.
        Slider(
            value = value.coerceIn(range),
            onValueChange = onChange,
            valueRange = range,
            steps = steps,
            onValueChangeFinished = onChangeFinished,
            colors = SliderDefaults.colors(
                thumbColor = ConcatColors.fgHot,
                activeTrackColor = ConcatColors.accent,
                activeTickColor = ConcatColors.onAccent,
                inactiveTrackColor = ConcatColors.fieldActive,
                inactiveTickColor = ConcatColors.fgDim,
            ),
            modifier = Modifier.height(36.dp),
        )
    }
}

/**
 * The bottom sheet a tool renders inside: a grabber, a fixed-height header (close ✕ · [title] ·
 * [actions] · filled-✓ done), and its [content] in a weighted body that scrolls when [scrollable].
 * The card consumes all taps (a silent clickable), so touches over it don't reach what lies behind.
 * "Done" is an accent-filled ✓ with its word.
 */
@Composable
fun ToolPanel(
    title: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    /** A "done"/apply action; null omits the ✓. */
    onDone: (() -> Unit)? = null,
    /** Tool-specific header controls. */
    actions: @Composable () -> Unit = {},
    scrollable: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(horizontal = Spacing.lg, vertical = Spacing.xs),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer column stacks grabber, header and body top to bottom. Only the top corners are
    // rounded because the sheet sits against the bottom edge.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = Radii.xl, topEnd = Radii.xl))
            .background(ConcatColors.launchPanel)
            // A silent full-card hit target, so a tap on the panel never falls through. The body's own
            // tappables take precedence, so this only swallows the taps they don't already handle.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
    ) {
        // The grabber is purely decorative; it has no drag handling here.
        Box(Modifier.fillMaxWidth().padding(top = 6.dp), contentAlignment = Alignment.Center) {
            Box(
                Modifier
                    .width(36.dp)
                    .height(4.dp)
                    .clip(CircleShape)
                    .background(ConcatColors.lineStrong),
            )
        }
        // The fixed 44dp header height keeps the header the same size whatever the actions slot
        // contains.
        Row(
            Modifier
                .fillMaxWidth()
                .height(44.dp)
                .padding(horizontal = Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Close always shows and calls onClose; there is no way to hide it.
            IconAction(
                icon = ConcatIcons.close,
                label = stringResource(R.string.voiceover_close),
                onClick = onClose,
                iconSize = 20.dp,
            )
            // The title takes weight 1f, so it shrinks and ellipsizes to leave room for actions
            // and the done button rather than pushing them off the row.
            Text(
                text = title,
                modifier = Modifier.weight(1f).padding(horizontal = Spacing.xs),
                color = ConcatColors.fg,
                style = ConcatType.heading,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Tool-specific controls sit between the title and done, in whatever order and size
            // the caller emits them.
            actions()
            if (onDone != null) {
                // The done circle has no enabled flag, so once onDone is supplied it is always
                // tappable. The same string serves as both the click label and the icon's
                // description.
                // Like IconAction, it shows its word beside the placeholder glyph, as a pill.
                Row(
                    modifier = Modifier
                        .padding(end = Spacing.xs)
                        .height(34.dp)
                        .widthIn(min = 34.dp)
                        .clip(CircleShape)
                        .background(ConcatColors.accent)
                        .clickable(
                            role = Role.Button,
                            onClickLabel = stringResource(R.string.phoneCommon_done),
                            onClick = onDone,
                        )
                        .padding(horizontal = Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    ConcatIcon(
                        icon = ConcatIcons.check,
                        color = ConcatColors.onAccent,
                        size = 20.dp,
                        contentDescription = stringResource(R.string.phoneCommon_done),
                    )
                    Spacer(Modifier.width(Spacing.xs))
                    Text(text = stringResource(R.string.phoneCommon_done), color = ConcatColors.onAccent, maxLines = 1, style = ConcatType.label)
                }
            }
        }
        // The body takes whatever height is left after the grabber and header. Scrolling is added
        // only when scrollable, so a caller that turns it off must fit its content or scroll it
        // itself.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .padding(contentPadding)
                .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // Children are spaced Spacing.md apart by the arrangement, and that gap also applies
            // before the trailing spacer.
            content()
            // Because of that, the last child ends up with md plus sm below it, in addition to the
            // bottom content padding.
            Spacer(Modifier.height(Spacing.sm))
        }
    }
}

/**
 * A bottom-tool-strip button: an icon + short label, in the accent colour when [selected].
 * [width] is the minimum slot width.
 */
@Composable
fun ToolButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    width: Dp = 64.dp,
) {
    // A remembered interaction source is needed to supply a custom indication: here a bounded,
    // accent-tinted ripple in place of the default one.
    val source = remember { MutableInteractionSource() }
    // The width is a minimum, so a slot can grow past it up to what the parent allows.
    // fillMaxHeight makes the tap area as tall as the strip, and the rounded clip bounds the
    // ripple.
    Column(
        modifier = modifier
            .widthIn(min = width)
            .fillMaxHeight()
            .clip(RoundedCornerShape(Radii.md))
            .clickable(
                interactionSource = source,
                indication = ripple(bounded = true, color = ConcatColors.accent),
                role = Role.Button,
                enabled = enabled,
                onClick = onClick,
            )
            .alpha(if (enabled) 1f else 0.35f)
            .padding(horizontal = 6.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Selected state is shown by colour alone: the icon goes accent from fg, and the label
        // goes accent from fgMuted. Disabled is handled separately by the alpha above.
        ConcatIcon(icon, color = if (selected) ConcatColors.accent else ConcatColors.fg, size = 24.dp)
        Spacer(Modifier.height(6.dp))
        // One short line, ellipsized.
        Text(
            text = label,
            color = if (selected) ConcatColors.accent else ConcatColors.fgMuted,
            style = ConcatType.caption,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A small muted field label. */
@Composable
fun PanelLabel(text: String, modifier: Modifier = Modifier) {
    // Same muted colour and label style as the ValueSlider caption, so standalone field labels
    // match slider labels.
    Text(text = text, modifier = modifier, color = ConcatColors.fgMuted, style = ConcatType.label)
}
