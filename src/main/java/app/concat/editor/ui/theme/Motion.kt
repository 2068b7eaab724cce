/*
 * Holds the shared animation timings so that transitions use one easing curve.
 */
package app.concat.editor.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/** Animation durations and curves. */
object Motion {
    /**
     * Durations are in milliseconds, as tween expects.
     */
    const val SHORT = 200
    const val MEDIUM = 240

    /**
     * Starts fast and settles slowly: both end control points sit at y=1 and y=0.
     */
    val standard = CubicBezierEasing(0.2f, 0f, 0f, 1f)

    fun <T> tweenShort(): FiniteAnimationSpec<T> = tween(SHORT, easing = standard)
    fun <T> tweenMedium(): FiniteAnimationSpec<T> = tween(MEDIUM, easing = standard)
    /**
     * A damping ratio below 1 lets the spring overshoot once before settling.
     */
    fun <T> knob(): FiniteAnimationSpec<T> =
        spring(dampingRatio = 0.5f, stiffness = 1500f)
}
