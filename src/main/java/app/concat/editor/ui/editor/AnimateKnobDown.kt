/*
 * Lowers a knob Animatable to 0 with the shared knob motion spec.
 */
package app.concat.editor.ui.editor

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import app.concat.editor.ui.theme.Motion

internal suspend fun animateKnobDown(knob: Animatable<Float, AnimationVector1D>) {
    // Suspends until the knob reaches 0 or the animation is cancelled.
    knob.animateTo(0.0f, Motion.knob())
}
