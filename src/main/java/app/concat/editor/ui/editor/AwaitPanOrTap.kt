/*
 * Classifies a touch as tap or pan by reading pointer events after the first press, reporting
 * through Ref out-parameters rather than a return value.
 */
package app.concat.editor.ui.editor

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Follows the gesture that started with [down] until it is a tap (finger lifted or lost)
 * or a pan (moved past [slop], or a second finger pressed).
 */
internal suspend fun AwaitPointerEventScope.awaitPanOrTap(
    down: PointerInputChange,
    slop: Float,
    outcome: Ref.ObjectRef<Outcome>,
    vertical: Ref.BooleanRef,
) {
    while (true) {
        val event = awaitPointerEvent()
        // Checked first: a second pressed pointer means Pan at once, and vertical keeps whatever
        // value the caller set.
        if (event.changes.count { it.pressed } > 1) {
            outcome.element = Outcome.Pan
            return
        }
        // The tracked pointer missing from the event or no longer pressed ends the gesture as a
        // Tap.
        val change = event.changes.firstOrNull { it.id == down.id }
        if (change == null || !change.pressed) {
            outcome.element = Outcome.Tap
            return
        }
        // Measured from the original down position, so slow drift adds up: slop 8 and delta (6, 6)
        // gives about 8.49, a pan. Smaller moves loop for the next event.
        val delta = change.position - down.position
        if (delta.getDistance() > slop) {
            // With delta (10, 15), 15 > 14 sets vertical true; (10, 13) leaves it false.
            outcome.element = Outcome.Pan
            // Only a clearly steeper-than-wide move counts as vertical.
            vertical.element = abs(delta.y) > abs(delta.x) * 1.4f
            return
        }
    }
}
