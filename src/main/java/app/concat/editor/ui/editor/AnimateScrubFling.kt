/*
 * Continues a scrub after release by decaying the fling velocity and mapping the offset back to a
 * time.
 */
package app.concat.editor.ui.editor

import androidx.compose.animation.core.FloatExponentialDecaySpec
import androidx.compose.animation.core.animateDecay
import androidx.compose.runtime.State

internal suspend fun animateScrubFling(
    velocity: Float,
    from: Double,
    flingScale: Float,
    end: Double,
    scrub: State<(Double) -> Unit>,
) {
    // Velocity is negated, so a positive fling moves time backwards: with flingScale 100, offset
    // -250 scrubs to from - 2.5, clamped to 0..end.
    animateDecay(0.0f, -velocity, FloatExponentialDecaySpec()) { value, _ ->
        scrub.value((from + value / flingScale).coerceIn(0.0, end))
    }
}
