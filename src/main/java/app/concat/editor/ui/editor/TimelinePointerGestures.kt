/*
 * Installs one pointer handler on the timeline that sorts each gesture by where it first lands and
 * what the finger does next. It then runs one of five paths: edge trim, tap, long-press carry,
 * vertical lane scroll, or timeline pan and pinch-zoom with fling. pointerInput is keyed on Unit
 * and never restarts, so the view, position, selection and callbacks are read through State
 * holders. Live results go to shared state: drag for previews, scrollY for lane scroll,
 * pxPerSecond for zoom, and fling for the running fling Job, which the next touch cancels. Each
 * path ends in one of the on* callbacks, and the knob animation starts on down and is finished in
 * finally.
 */
package app.concat.editor.ui.editor

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.dp

import app.concat.editor.api.ProjectView

import kotlin.math.abs
import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * One consumer of pointer events. awaitEachGesture lets us own the entire
 * sequence and branch: a tap hits whichever overlay bubble sits under the
 * finger; a long press on a lane item carries it (along the timeline or to
 * another lane); a drag on the selected clip's edge trims it; anywhere else
 * drags the timeline — and a fast release keeps it rolling until the next touch.
 */
internal fun Modifier.handleGestures(
    pxPerSecond: MutableFloatState,
    drag: MutableState<DragPreview?>,
    scrollY: MutableState<Float?>,
    fling: MutableState<Job?>,
    knob: Animatable<Float, AnimationVector1D>,
    currentView: State<ProjectView>,
    currentPosition: State<Double>,
    currentSelected: State<String?>,
    handleWidth: Float,
    handlePx: Float,
    snapPx: Float,
    onSelect: State<(String?) -> Unit>,
    onScrub: State<(Double) -> Unit>,
    onMove: State<(String, Double, LaneTarget) -> Unit>,
    onTrim: State<(String, String, Double) -> Unit>,
    onAddMedia: State<() -> Unit>,
    onOpenCover: State<() -> Unit>,
    onTransition: State<(String) -> Unit>,
    onMute: State<(String, Boolean) -> Unit>,
    scope: CoroutineScope,
    haptics: HapticFeedback,
): Modifier = this
    .pointerInput(Unit) {
        awaitEachGesture {
            // requireUnconsumed = false lets a gesture begin even when another handler has already
            // consumed the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            // A new touch stops a timeline still rolling from an earlier fling; the Job was stored
            // at the end of the pan path.
            fling.value?.cancel()
            // The knob grows while touched.
            scope.launch { animateKnobUp(knob) }

            try {
                // View, scale and playhead are captured once at down, so trim and carry map pixels
                // to seconds against the same frame for the whole gesture.
                val viewNow = currentView.value
                val scaleNow = pxPerSecond.floatValue
                val positionNow = currentPosition.value
                // Lane rows are laid out once from the scroll offset at down and reused until the
                // gesture ends.
                val laneRows = layoutLanes(viewNow, size.height.toFloat(), scrollY.value, this)
                val half = size.width / 2f

                // Converts a screen x to project seconds around the centred playhead, e.g.
                // position 10 s, half 500 px, 100 px/s, x 700 gives 10 + 200/100 = 12 s.
                val timeUnder = { x: Float -> positionNow + (x - half) / scaleNow }
                val rowUnder = laneRows.rowAt(down.position.y)
                val laneUnder = laneRows.rows.getOrNull(rowUnder)
                // A clip counts as hit only if it is on the touched lane, covers the touched
                // second (start inclusive, end exclusive), and the finger lies within that lane's
                // vertical bounds.
                val clipUnder = viewNow.clips.firstOrNull { clip ->
                    laneUnder != null && clip.trackId == laneUnder.trackId &&
                        timeUnder(down.position.x) >= clip.start &&
                        timeUnder(down.position.x) < clip.end &&
                        down.position.y in laneUnder.top..laneUnder.bottom
                }

                val selectedClip = viewNow.clip(currentSelected.value)
                val trimming = if (selectedClip != null) {
                    // getOrNull turns an index with no row into null, so trimming is then off.
                    val row = laneRows.rows.getOrNull(laneRows.rowOfTrack(selectedClip.trackId))
                    // Six pixels of vertical tolerance above and below the lane make a handle
                    // easier to catch.
                    val onItem = row != null &&
                        down.position.y in (row.top - 6f)..(row.bottom + 6f)
                    if (!onItem) null
                    else {
                        // Edges in screen pixels, e.g. start 11 s, playhead 10 s, 100 px/s, half
                        // 500 gives startX 600.
                        val startX = half + ((selectedClip.start - positionNow) * scaleNow).toFloat()
                        val endX = half + ((selectedClip.end - positionNow) * scaleNow).toFloat()
                        val slop = handlePx / 2f
                        // Handle zones reach handleWidth outward plus half of handlePx of slop on
                        // each side. The start test also requires the finger to be left of the
                        // clip's midpoint, so on a short clip whose zones overlap, the nearer half
                        // decides the edge.
                        when {
                            down.position.x >= startX - handleWidth - slop &&
                                down.position.x <= startX + slop &&
                                down.position.x < (startX + endX) / 2f -> "start"
                            down.position.x >= endX - slop &&
                                down.position.x <= endX + handleWidth + slop -> "end"
                            else -> null
                        }
                    }
                } else null

                if (selectedClip != null && trimming != null) {
                    // Trim gesture: the dragged edge follows every pixel of
                    // horizontal motion.
                    down.consume()
                    val trimRow = laneRows.rowOfTrack(selectedClip.trackId)
                    // trimRange gives the allowed growth of the chosen edge in seconds; every raw
                    // and snapped value is clamped to it.
                    val (minGrow, maxGrow) = trimRange(viewNow, selectedClip, trimming)
                    var growing = 0.0
                    var atLimit = false
                    var snappedAt: Double? = null
                    while (true) {
                        val event = awaitPointerEvent()
                        // If the tracked pointer is absent from an event, the loop ends as if the
                        // finger had lifted.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        change.consume()

                        // Growth in seconds, e.g. 50 px right at 100 px/s gives 0.5 s; the scale
                        // captured at down is used.
                        val wanted = ((change.position.x - down.position.x) / scaleNow).toDouble()
                        val clamped = wanted.coerceIn(minGrow, maxGrow)
                        // The limit is hit when clamping changed the value; atLimit keeps the
                        // pulse from repeating on every move while pinned.
                        val hitLimit = wanted != clamped
                        if (hitLimit && !atLimit) {
                            // One pulse when the drag meets its limit.
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        }
                        atLimit = hitLimit

                        // Magnetism applies to trims too: the dragged edge may
                        // settle on a snap point.
                        val edgeNow = if (trimming == "start") selectedClip.start + clamped
                            else selectedClip.end + clamped
                        // Only the moving edge is offered for snapping, and the clip's own id is
                        // passed so it is left out of the snap search.
                        val snap = snap(snapPx, currentView, listOf(edgeNow), selectedClip.id, scaleNow, positionNow)
                        // The tick sounds only when the snap target changes, not on every event
                        // while held on the same point.
                        if (snap != null && snap.first != snappedAt) {
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                        snappedAt = snap?.first
                        // A snap is turned back into growth from the original edge and clamped
                        // again. For example, end 20 s snapping to 20.3 s gives growth 0.3 unless
                        // the limit is lower.
                        growing = snap?.let {
                            val from = if (trimming == "start") selectedClip.start else selectedClip.end
                            (it.first - from).coerceIn(minGrow, maxGrow)
                        } ?: clamped

                        // A start trim shifts start and shrinks duration by the same amount, so
                        // the end stays put; an end trim changes only duration.
                        drag.value = if (trimming == "start") {
                            DragPreview(selectedClip.id, selectedClip.start + growing, selectedClip.duration - growing,
                                trimRow, snap?.first)
                        } else {
                            DragPreview(selectedClip.id, selectedClip.start, selectedClip.duration + growing,
                                trimRow, snap?.first)
                        }
                    }
                    drag.value = null
                    // Growth under 0.0001 s counts as no change and commits nothing.
                    if (abs(growing) > 0.0001) onTrim.value(selectedClip.id, trimming, growing)
                    return@awaitEachGesture
                }

                // Undecided until the user gives a signal: a lift before the
                // long-press timeout is a tap, a hold is a carry, and motion past
                // touch slop scrolls the lanes or drags the timeline.
                val slop = viewConfiguration.touchSlop
                // LongPress is the default because it stays set when the timeout expires with the
                // finger still down and unmoved.
                var signal = Outcome.LongPress
                var vertical = false
                withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) {
                            signal = Outcome.Tap
                            break
                        }
                        val moved = change.position - down.position
                        if (moved.getDistance() > slop) {
                            // Mostly vertical travel scrolls the lanes; anything
                            // else drags the timeline.
                            vertical = abs(moved.y) > abs(moved.x)
                            signal = Outcome.Pan
                            break
                        }
                    }
                }
                if (signal == Outcome.Tap) {
                    // The lambda maps seconds back to screen x, the inverse of timeUnder, so
                    // buttonAt can hit-test overlay bubbles at their drawn positions.
                    val button = buttonAt(viewNow, laneRows, down.position,
                        { t: Double -> half + ((t - positionNow) * scaleNow).toFloat() }, this, currentSelected.value)
                    when {
                        button is TimelineButton.Add -> onAddMedia.value()
                        button is TimelineButton.Cut -> onTransition.value(button.nextClipId)
                        button is TimelineButton.Mute -> onMute.value(button.trackId, button.mute)
                        button == TimelineButton.Cover -> onOpenCover.value()
                        else -> {
                            // Tapping empty space or the selected clip deselects.
                            onSelect.value(
                                if (clipUnder == null || clipUnder.id == currentSelected.value) null
                                else clipUnder.id
                            )
                        }
                    }
                    return@awaitEachGesture
                }

                // A hold on empty space skips this branch; vertical is false, so it becomes a
                // timeline drag.
                if (signal == Outcome.LongPress && clipUnder != null) {
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    // Carry the item. The finger may change lanes; the clip's
                    // seconds come from the finger's x.
                    onSelect.value(clipUnder.id)
                    // The finger's offset into the clip is kept, e.g. finger at 12 s on a clip
                    // starting at 11 s gives 1 s. Moving the finger to 14 s then puts the start at
                    // 13 s.
                    val grabOffset = timeUnder(down.position.x) - clipUnder.start
                    var lastSnap: Double? = null
                    var preview = DragPreview(clipUnder.id, clipUnder.start, clipUnder.duration,
                        laneRows.rowOfTrack(clipUnder.trackId), null)
                    drag.value = preview

                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        change.consume()

                        // Magnetism: the dragged clip's own start or end may
                        // settle on a snap point.
                        val rawStart = max(0.0, timeUnder(change.position.x) - grabOffset)
                        // Both the clip's start and its end are offered as snap candidates.
                        val snap = snap(snapPx, currentView,
                            listOf(rawStart, rawStart + clipUnder.duration), clipUnder.id, scaleNow, positionNow)
                        if (snap != null && snap.first != lastSnap) {
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                        lastSnap = snap?.first
                        // The snap's second value tells which edge matched: 0 places the start on
                        // the point, otherwise the end, e.g. end snapped to 15 s with duration 3
                        // gives start 12 s.
                        val start = snap?.let { (t, edge) ->
                            if (edge == 0) t else t - clipUnder.duration
                        } ?: rawStart

                        // The row is clamped to -1..rows.size, so anything above the first lane
                        // reads as -1 and anything below the last reads as rows.size. These two
                        // values are then mapped to new lanes.
                        preview = DragPreview(
                            clipUnder.id,
                            start.coerceAtLeast(0.0),
                            clipUnder.duration,
                            laneRows.rowAt(change.position.y).coerceIn(-1, laneRows.rows.size),
                            snap?.first,
                        )
                        drag.value = preview
                    }
                    drag.value = null
                    val finalRow = preview.row
                    val target = when {
                        finalRow < 0 -> LaneTarget.NewTop
                        finalRow >= laneRows.rows.size -> LaneTarget.NewBottom
                        else -> LaneTarget.Existing(laneRows.rows[finalRow].trackId)
                    }
                    // Releasing in the same lane at the same start is no edit.
                    val sameLane = target is LaneTarget.Existing &&
                        target.trackId == clipUnder.trackId
                    // A move is committed if the lane changed or the start moved more than 1e-4 s.
                    if (!sameLane || abs(preview.start - clipUnder.start) > 1e-4) {
                        onMove.value(clipUnder.id, preview.start, target)
                    }
                    return@awaitEachGesture
                }

                if (vertical) {
                    // The gesture became a vertical skim: it scrolls the lanes.
                    val visible = size.height - RULER.toPx() - 16.dp.toPx()
                    // When all lanes fit, maxScroll is 0 and the scroll stays pinned at 0.
                    val maxScroll = max(0f, laneRows.bottom - laneRows.top - visible)
                    // Before any manual scroll, scrolling continues from the offset autoScroll
                    // gives, so the content doesn't jump.
                    var scroll = scrollY.value ?: autoScroll(laneRows, size.height.toFloat(), this)
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        // Dragging down reduces the offset, e.g. 20 px down from 100 gives 80,
                        // clamped to 0..maxScroll.
                        scroll = (scroll - (change.position.y - change.previousPosition.y))
                            .coerceIn(0f, maxScroll)
                        scrollY.value = scroll
                        change.consume()
                    }
                    return@awaitEachGesture
                }

                // Timeline drag: pan + zoom around the playhead, fling on lift.
                // A second finger anywhere makes it a pinch; from then on no
                // fling, whatever the first finger does - half-pinching must not
                // throw the timeline across the project.
                var pinched = false
                // The pan starts from the playhead at down and moves from there; it is clamped to
                // 0..project duration.
                var panPosition = positionNow
                val velocity = VelocityTracker()
                velocity.addPosition(down.uptimeMillis, down.position)
                while (true) {
                    val event = awaitPointerEvent()
                    // Every pressed pointer is counted, so the loop ends only when all fingers
                    // have lifted.
                    val pressed = event.changes.count { it.pressed }
                    if (pressed == 0) break
                    // Once a second finger appears, pinched stays true for the rest of the
                    // gesture.
                    if (pressed > 1) pinched = true

                    val pinch = event.calculateZoom()
                    if (pinch != 1f) {
                        // Pinch zoom is clamped to 8–600 dp per second in pixels.
                        pxPerSecond.floatValue = (pxPerSecond.floatValue * pinch)
                            .coerceIn(8.dp.toPx(), 600.dp.toPx())
                    }
                    val pan = event.calculatePan()
                    if (pan.x != 0f) {
                        // Finger right → timeline right → earlier.
                        val scale = pxPerSecond.floatValue
                        // Uses the live zoom, e.g. a 50 px pan at 100 px/s moves the playhead back
                        // 0.5 s.
                        panPosition = (panPosition - pan.x / scale)
                            .coerceIn(0.0, currentView.value.duration)
                        onScrub.value(panPosition)
                    }
                    // Velocity follows only the first finger.
                    event.changes.firstOrNull { it.id == down.id }
                        ?.let { velocity.addPosition(it.uptimeMillis, it.position) }
                    // All changes are consumed so no other handler reacts to the pan or pinch.
                    event.changes.forEach { it.consume() }
                }

                // A gesture that was ever a pinch ends here with no fling.
                if (pinched) return@awaitEachGesture
                val vx = velocity.calculateVelocity().x
                // Releases slower than 200 px/s stop where they are.
                if (abs(vx) > 200f) {
                    // The fling Job is stored so the next down can cancel it.
                    fling.value = scope.launch {
                        animateScrubFling(vx, panPosition, pxPerSecond.floatValue,
                            currentView.value.duration, onScrub)
                    }
                }
            } finally {
                // The knob never outlives its gesture — every exit path,
                // cancellation included, shrinks it back.
                scope.launch { animateKnobDown(knob) }
            }
        }
    }
