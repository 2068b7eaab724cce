/*
 * Builds the app's Material 3 theme from a font family, a typography set, a shape set and a dark
 * color scheme, and ConcatTheme passes them all to one MaterialTheme call. Typography and shapes
 * are built once, when the file loads, and then reused. The color scheme is rebuilt each time
 * ConcatTheme recomposes. Several Material roles point at the same ConcatColors entry, so changing
 * one entry shifts many roles at once.
 */
package app.concat.editor.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Starts from the default Typography so that the large and medium display and headline slots keep
 * their default sizes and only switch to Inter. The other slots come from ConcatType, some with
 * overrides; for example, labelLarge is Label at 14.sp and SemiBold.
 */
private val typography: Typography =
    Typography().let { base ->
        Typography(
            displayLarge = base.displayLarge.copy(fontFamily = Inter),
            displayMedium = base.displayMedium.copy(fontFamily = Inter),
            displaySmall = ConcatType.display,
            headlineLarge = base.headlineLarge.copy(fontFamily = Inter),
            headlineMedium = base.headlineMedium.copy(fontFamily = Inter),
            headlineSmall = ConcatType.title.copy(fontSize = 20.sp),
            titleLarge = ConcatType.title,
            titleMedium = ConcatType.heading,
            titleSmall = ConcatType.label.copy(fontSize = 13.sp),
            bodyLarge = ConcatType.body.copy(fontSize = 15.sp),
            bodyMedium = ConcatType.body,
            bodySmall = ConcatType.label,
            labelLarge = ConcatType.label.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
            labelMedium = ConcatType.label,
            labelSmall = ConcatType.caption,
        )
    }

/**
 * Gives each Material shape size rounded corners from one Radii step, from extraSmall through
 * extraLarge.
 */
private val shapes =
    Shapes(
        extraSmall = RoundedCornerShape(Radii.xs),
        small = RoundedCornerShape(Radii.sm),
        medium = RoundedCornerShape(Radii.md),
        large = RoundedCornerShape(Radii.lg),
        extraLarge = RoundedCornerShape(Radii.xl),
    )

@Composable
fun ConcatTheme(content: @Composable () -> Unit) {
    // Always uses the dark scheme, whatever the system setting is. Roles not listed here, such as
    // onError and onTertiary, keep the darkColorScheme defaults.
    val scheme =
        darkColorScheme(
            primary = ConcatColors.accent,
            onPrimary = ConcatColors.onAccent,
            primaryContainer = ConcatColors.accentSoft,
            onPrimaryContainer = ConcatColors.accent,
            secondary = ConcatColors.accent,
            onSecondary = ConcatColors.onAccent,
            secondaryContainer = ConcatColors.raised,
            onSecondaryContainer = ConcatColors.fg,
            tertiary = ConcatColors.accent,
            background = ConcatColors.page,
            onBackground = ConcatColors.fg,
            surface = ConcatColors.launchPanel,
            onSurface = ConcatColors.fg,
            surfaceVariant = ConcatColors.raised,
            onSurfaceVariant = ConcatColors.fgMuted,
            error = ConcatColors.danger,
            outline = ConcatColors.lineStrong,
            outlineVariant = ConcatColors.line,
            surfaceContainer = ConcatColors.panel,
            surfaceContainerHigh = ConcatColors.launchRaised,
            surfaceContainerHighest = ConcatColors.raised,
            surfaceContainerLow = ConcatColors.launchPanel,
            surfaceContainerLowest = ConcatColors.page,
        )
    MaterialTheme(colorScheme = scheme, shapes = shapes, typography = typography, content = content)
}
