/*
 * Runs progress linearly to 1f from its current value, suspending until the animation finishes or
 * is cancelled.
 */
package app.concat.editor.ui.editor

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import app.concat.editor.api.CaptionStyleCard
import kotlin.math.max

private suspend fun animateCaptionCardPicture(progress: Animatable<Float, AnimationVector1D>, style: CaptionStyleCard) {
        progress.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = (max(style.motionSeconds, 0.22) * 1000).toInt(), easing = LinearEasing),
        )
    }
