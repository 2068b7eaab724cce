/*
 * Raises a knob Animatable to 1 with the shared knob motion spec.
 */
package app.concat.editor.ui.editor

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import app.concat.editor.ui.theme.Motion

internal suspend fun animateKnobUp(knob: Animatable<Float, AnimationVector1D>) {
    // Suspends until the knob reaches 1 or the animation is cancelled.
    knob.animateTo(1.0f, Motion.knob())
}
