/*
 * Draws the selection frame and handles over the preview canvas and turns touch gestures into
 * placement edits for clips. boxOf converts a clip and a placement into an on-screen box, using
 * measured text or shape bounds, an estimate from text size, a square for shapes, or a fit to the
 * media's aspect. The hit test, the gesture loop and the drawing all use that box, so handles line
 * up with what the finger grabs. During a gesture the provisional placement goes into `live`, so
 * the frame follows the finger at once, and onCommit is called on release. The placement-keyed
 * effect drops `live` once the committed placement changes, and taps clear the selection or, on a
 * double tap of a text clip, open the text editor.
 */
package app.concat.editor.ui.editor

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import app.concat.editor.api.Clip
import app.concat.editor.api.ClipBounds
import app.concat.editor.api.ClipKind
import app.concat.editor.api.ProjectView
import app.concat.editor.ui.icons.ConcatIcons
import app.concat.editor.ui.theme.ConcatColors
import app.concat.editor.ui.theme.Motion
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/** Bounds of a placed clip given the canvas size. */
private fun ProjectView.boxOf(clip: Clip, placement: Placement, canvas: Size, textBounds: Map<String, ClipBounds>): Box {
    // Placement offsets are fractions of the canvas, measured from its centre: offsetX 0.25 on a
    // canvas 1000 wide puts the centre at 500 + 250 = 750.
    val center = Offset(canvas.width / 2f + (placement.offsetX * canvas.width).toFloat(),
        canvas.height / 2f + (placement.offsetY * canvas.height).toFloat())
    val s = placement.scale.toFloat()
    val rot = placement.rotation.toFloat()
    // Measured bounds win only for text and shape clips that have an entry in the map; for other
    // kinds an entry is ignored and the estimates below apply.
    textBounds[clip.id]?.takeIf { clip.kind == ClipKind.Text || clip.kind == ClipKind.Shape }?.let { bounds ->
        val local = Offset((bounds.offsetX * canvas.width).toFloat() * s,
            (bounds.offsetY * canvas.height).toFloat() * s)
        // The scaled bounds offset is turned about the placement centre by the clip's rotation in
        // degrees; at 90 degrees a local offset of (10, 0) becomes (0, 10).
        val rad = PI.toFloat() * rot / 180f
        val cos = cos(rad)
        val sin = sin(rad)
        val rotated = Offset(local.x * cos - local.y * sin, local.x * sin + local.y * cos)
        return Box(center + rotated, (bounds.width * canvas.width).toFloat() * s,
            (bounds.height * canvas.height).toFloat() * s, rot, anchor = center)
    }
    if (clip.kind == ClipKind.Text) {
        val text = clip.text
        // Without measured bounds, text size is estimated from fontSize as a fraction of canvas
        // height, default 0.09. With height 1000 and scale 1, "Hi" gives fontBox 90, width 2 x 90
        // x 0.5 + 54 = 144 and height 90 x 1.2 + 54 = 162.
        val fontPx = (text?.optDouble("fontSize", 0.09)?.toFloat() ?: 0.09f) * canvas.height * s
        // The 6 px floor keeps very small scales from shrinking the box to nothing.
        val fontBox = fontPx.coerceAtLeast(6f)
        val content = text?.optString("content") ?: clip.name
        val lines = content.lines().ifEmpty { listOf("") }
        // The length is held to at least 1, so empty content still yields a box one character
        // wide.
        val maxLen = lines.maxOf { it.length }.coerceAtLeast(1)
        val w = maxLen * fontBox * 0.5f + fontBox * 0.3f * 2
        val h = lines.size * fontBox * 1.2f + fontBox * 0.3f * 2
        return Box(center, w, h, rot)
    }
    if (clip.kind == ClipKind.Shape) {
        // A shape without bounds is a square 35% of canvas height, times scale.
        val size = canvas.height * 0.35f * s
        return Box(center, size, size, rot)
    }
    val media = mediaOf(clip)
    // Missing or zero media dimensions fall back to the canvas aspect, so the clip fills the
    // canvas.
    val aspect = if (media != null && media.width > 0 && media.height > 0) media.width.toFloat() / media.height
    else canvas.width / canvas.height
    // Contain fit: a clip wider than the canvas fills its width. With a 1000x500 canvas and 16:9
    // media, 1.78 < 2, so the height is 500 and the width about 889.
    val fit = if (aspect > canvas.width / canvas.height)
        Size(canvas.width, canvas.width / aspect) else Size(canvas.height * aspect, canvas.height)
    return Box(center, fit.width * s, fit.height * s, rot)
}

@Composable
fun PreviewOverlay(
    view: ProjectView,
    position: Double,
    selected: String?,
    mainTrackId: String?,
    bounds: Map<String, ClipBounds>,
    onSelect: (String?) -> Unit,
    onCommit: (String, Placement) -> Unit,
    onEditText: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptics = LocalHapticFeedback.current
    // Holds a clip id and a provisional placement that override the committed placement wherever
    // boxes are built.
    var live by remember { mutableStateOf<Pair<String, Placement>?>(null) }
    // Tracks whether the vertical and horizontal centre guides are shown.
    var guides by remember { mutableStateOf(false to false) }
    // True only while the gesture loop runs; both the effect below and the drawing read it.
    var moving by remember { mutableStateOf(false) }
    // Holds the id and time of the last tap on a target, for double-tap detection.
    var lastTap by remember { mutableStateOf("" to 0L) }
    // pointerInput(Unit) never restarts, so the gesture coroutine reads these holders to see the
    // latest arguments and callbacks rather than the ones from first composition.
    val currentView by rememberUpdatedState(view)
    val currentSelected by rememberUpdatedState(selected)
    val currentPosition by rememberUpdatedState(position)
    val currentBounds by rememberUpdatedState(bounds)
    val currentMainTrackId by rememberUpdatedState(mainTrackId)
    val select by rememberUpdatedState(onSelect)
    val commit by rememberUpdatedState(onCommit)
    val editText by rememberUpdatedState(onEditText)
    val rotateIcon = rememberVectorPainter(ConcatIcons.rotate)
    // Selection fades in with a quick settle.
    val appear = remember { Animatable(0f) }
    // Restarting on every selection change resets the fade to 0, so each newly selected clip's
    // frame fades in from transparent.
    LaunchedEffect(selected) {
        appear.snapTo(0f)
        if (selected != null) appear.animateTo(1f,
            Motion.tweenShort())
    }
    // The live override's clip, resolved against the current view.
    val clip = view.clip(live?.first)
    // Null when there is no override or its clip is no longer in the view.
    val committedPlacement = clip?.let(Placement::of)
    // Keyed on the committed placement: when it changes, the live override is dropped
    // unless a gesture is in progress.
    LaunchedEffect(committedPlacement) {
        // Mid-gesture the override must stay, or the frame would jump back to the committed
        // placement. After release, the override set on commit stays until the new committed
        // placement arrives.
        if (!moving) live = null
    }

    /** Every placed clip whose lifespan covers the playhead. */
    fun visible(clips: List<Clip>, playhead: Double): List<Clip> =
        clips.filter { it.placeable && playhead >= it.start && playhead < it.end }

    /** Topmost visible clip under the point: overlay tracks before the main track, text first, later tracks first. */
    fun hitTest(point: Offset, canvas: Size): Clip? {
        // Descending on booleans puts true first: clips off the main track come before those on
        // it, text before other kinds, then higher track index. A track id not found gives -1 and
        // sorts last. The first box that contains the point, with 8f passed to contains, wins.
        val v = currentView
        val order = v.tracks.map { it.id }
        return visible(v.clips, currentPosition)
            .sortedWith(compareByDescending<Clip> { it.trackId != currentMainTrackId }
                .thenByDescending { it.kind == ClipKind.Text }
                .thenByDescending { order.indexOf(it.trackId) })
            .firstOrNull { clip ->
                v.boxOf(clip, Placement.of(clip), canvas, currentBounds)
                    .contains(point, 8f)
            }
    }

    Canvas(modifier.fillMaxSize().pointerInput(Unit) {
        awaitEachGesture {
            // requireUnconsumed = false lets a gesture start even if another handler already
            // consumed the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            // The size is read on each gesture, so boxes match the current layout.
            val canvas = Size(size.width.toFloat(), size.height.toFloat())
            val v = currentView
            // A selected clip's own handles/body are available whenever the playhead is
            // inside its lifespan.
            val selected = v.clip(currentSelected)
                ?.takeIf { it.placeable && currentPosition >= it.start && currentPosition < it.end }
            // Corners count as grabbed within 24 dp, a much wider reach than the body check.
            val slop = 24.dp.toPx()
            var grip = Grip.None
            var target = hitTest(down.position, canvas)
            // Another overlay clip on top of the selection takes body grabs away from it.
            val overlayOnTop = target?.takeIf { it.id != selected?.id && it.trackId != currentMainTrackId }
            if (selected != null) {
                // Uses the selection's live placement when there is one, so the handles tested are
                // the ones on screen.
                val box = v.boxOf(selected, live?.takeIf { it.first == selected.id }?.second ?: Placement.of(selected), canvas, currentBounds)
                when {
                    // The corner check comes first and ignores overlayOnTop, so a corner handle
                    // stays grabbable even under another overlay clip.
                    box.corners.any { (it - down.position).getDistance() < slop } -> grip = Grip.Corner
                    overlayOnTop == null && box.contains(down.position, 6f) -> grip = Grip.Body
                }
            }
            // A hit on the selection's handle or body makes the selection the target even if the
            // hit test found another clip. Otherwise any clip that was hit is dragged by its body.
            if (grip != Grip.None) {
                target = selected
            } else if (target != null) {
                grip = Grip.Body
            }
            if (target == null) {
                // No target: the pointer stays unconsumed; a tap without movement clears the selection.
                var wasTap = true
                // Ends when the pointer lifts or its change is missing; movement past touch slop
                // means it was not a tap.
                do {
                    val e = awaitPointerEvent()
                    val change = e.changes.find { it.id == down.id } ?: break
                    if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) wasTap = false
                } while (change.pressed)
                if (wasTap) select(null)
                return@awaitEachGesture
            }

            // From here the gesture owns the pointer, so the down is consumed.
            down.consume()
            if (target.id != currentSelected) select(target.id)
            // Starting from the live placement avoids a jump back when a new gesture begins before
            // the previous commit has been applied.
            val start = live?.takeIf { it.first == target.id }?.second ?: Placement.of(target)
            // Grab offset: the box anchor follows the finger at the grab point (1:1).
            val grabBox = v.boxOf(target, start, canvas, currentBounds)
            val grab = down.position - grabBox.anchor
            val snapDistance = 8.dp.toPx()
            var current = start
            var moved = 0f
            var snap = false to false
            var multiTouch = false

            moving = true
            do {
                val e = awaitPointerEvent()
                val pressed = e.changes.filter { it.pressed }
                // The gesture ends when no finger is down.
                if (pressed.isEmpty()) break
                // Once a second finger lands, multiTouch stays true, so a corner or body drag turns
                // into pinch handling for the rest of the gesture.
                if (pressed.size > 1) multiTouch = true
                var scale = current.scale
                var rotation = current.rotation
                var anchor: Offset
                if (grip == Grip.Corner && !multiTouch) {
                    val ptr = e.changes.find { it.id == down.id } ?: break
                    val a = down.position - grabBox.anchor
                    val b = ptr.position - grabBox.anchor
                    // Scale is the ratio of the finger's distances from the anchor: 100 to 150
                    // with start scale 1.0 gives 1.5, held to 0.05..8. The floor of 1 avoids
                    // dividing by zero when the grab is on the anchor. Rotation adds the change in
                    // the finger's angle around the anchor, and the anchor stays fixed.
                    scale = (start.scale * b.getDistance() / a.getDistance().coerceAtLeast(1f)).coerceIn(0.05, 8.0)
                    rotation = start.rotation + (atan2(b.y, b.x) - atan2(a.y, a.x)) * 180.0 / PI
                    anchor = grabBox.anchor
                    moved = maxOf(moved, (ptr.position - down.position).getDistance())
                } else if (pressed.size <= 1 && !multiTouch) {
                    // Body drag: live anchor = finger position - grab offset (no jump).
                    val ptr = e.changes.find { it.id == down.id } ?: pressed.first()
                    anchor = ptr.position - grab
                    moved = maxOf(moved, (ptr.position - down.position).getDistance())
                } else {
                    // Multi-touch: zoom, rotation and pan applied to the current box.
                    scale = (current.scale * e.calculateZoom()).coerceIn(0.05, 8.0)
                    rotation = current.rotation + e.calculateRotation()
                    val pan = e.calculatePan()
                    anchor = v.boxOf(target, current, canvas, currentBounds).anchor + pan
                    // Adding a constant per event lets even a still pinch pass touch slop and
                    // count as a move.
                    moved += pan.getDistance() + 20 // intent accumulator for the tap test
                }
                // Snap the anchor to the canvas center lines, with a haptic when a snap engages.
                val snapX = abs(anchor.x - canvas.width / 2) < snapDistance
                val snapY = abs(anchor.y - canvas.height / 2) < snapDistance
                if (snapX) anchor = Offset(canvas.width / 2, anchor.y)
                if (snapY) anchor = Offset(anchor.x, canvas.height / 2)
                // Rotation snaps to multiples of 90 degrees for the corner handle and multi-touch.
                val step = (rotation / 90.0).roundToInt() * 90.0
                if (abs(rotation - step) < 4.0 && (grip == Grip.Corner || multiTouch))
                    rotation = step
                // snap holds the previous event's state, so the haptic fires only when an axis
                // goes from unsnapped to snapped.
                if ((snapX && !snap.first) || (snapY && !snap.second))
                    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                snap = snapX to snapY
                // Converts the anchor back to centre-relative fractions of the canvas, the same
                // convention boxOf uses for a clip's centre.
                current = Placement(scale, ((anchor.x - canvas.width / 2) / canvas.width).toDouble(),
                    ((anchor.y - canvas.height / 2) / canvas.height).toDouble(), rotation)
                // Render the move immediately once past the touch slop.
                if (moved > viewConfiguration.touchSlop) {
                    // Below slop nothing is shown, so jitter during a tap does not move the clip.
                    live = target.id to current
                    guides = snapX to snapY
                }
                e.changes.forEach { it.consume() }
            } while (true)

            // Clears the flags even when the loop breaks early, so the guide overlay goes away.
            moving = false
            guides = false to false
            // Only a real move commits; anything less is handled as a tap.
            if (moved > viewConfiguration.touchSlop) {
                // Live until the re-apply lands (handled by the placement-keyed effect).
                live = target.id to current
                commit(target.id, current)
            } else {
                // A second tap on the same text clip within the double-tap timeout plus 100 ms
                // opens the editor, and the record is cleared so a third tap starts over. A tap on
                // any other clip replaces the record.
                val now = down.uptimeMillis
                if (target.kind == ClipKind.Text && lastTap.first == target.id &&
                    now - lastTap.second < viewConfiguration.doubleTapTimeoutMillis + 100) {
                    editText(target.id)
                    lastTap = "" to 0L
                } else {
                    lastTap = target.id to now
                }
            }
        }
    }) {
        if (moving) {
            // The dashed frame is inset 6% on each side and 8% top and bottom, and is shown only
            // during a gesture.
            val insetX = size.width * 0.06f
            val insetY = size.height * 0.08f
            drawRect(Color.White.copy(alpha = 0.35f), topLeft = Offset(insetX, insetY),
                size = Size(size.width - 2 * insetX, size.height - 2 * insetY),
                style = Stroke(1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f))))
            // Accent lines mark the centre lines where a snap is engaged.
            if (guides.first) drawLine(ConcatColors.accent, Offset(size.width / 2, 0f), Offset(size.width / 2, size.height), 1.5.dp.toPx())
            if (guides.second) drawLine(ConcatColors.accent, Offset(0f, size.height / 2), Offset(size.width, size.height / 2), 1.5.dp.toPx())
        }
        // Nothing is drawn unless the selected clip is placeable and covers the playhead, the same
        // test the gesture uses.
        val sel = view.clip(selected)?.takeIf { it.placeable && position >= it.start && position < it.end } ?: return@Canvas
        val placement = live?.takeIf { it.first == sel.id }?.second ?: Placement.of(sel)
        val box = view.boxOf(sel, placement, size, bounds)
        // Every alpha below is scaled by the fade-in value.
        val a = appear.value
        val corners = box.corners
        val frame = Path().apply {
            moveTo(corners[0].x, corners[0].y); lineTo(corners[1].x, corners[1].y)
            lineTo(corners[2].x, corners[2].y); lineTo(corners[3].x, corners[3].y); close()
        }
        // A wider, semi-transparent dark stroke under the white one keeps the frame visible on
        // light footage.
        drawPath(frame, Color.Black.copy(alpha = 0.35f * a), style = Stroke(1.5.dp.toPx() + 2.dp.toPx()))
        drawPath(frame, Color.White.copy(alpha = a), style = Stroke(1.5.dp.toPx()))
        // Index 2 is skipped because the rotate handle is drawn there instead.
        corners.forEachIndexed { index, corner ->
            if (index == 2) return@forEachIndexed
            drawCircle(Color.Black.copy(alpha = 0.3f * a), 7.dp.toPx(), corner)
            drawCircle(Color.White.copy(alpha = a), 6.dp.toPx(), corner)
        }
        // Rotate handle on the third corner, its icon rotated with the clip.
        val handle = corners[2]
        drawCircle(Color.Black.copy(alpha = 0.3f * a), 12.dp.toPx() + 1.dp.toPx(), handle)
        drawCircle(ConcatColors.accent.copy(alpha = a), 12.dp.toPx(), handle)
        val icon = 14.dp.toPx()
        // The icon is moved so it is centred on the handle, then rotated about its own centre by
        // the box's rotation.
        withTransform({
            translate(handle.x - icon / 2, handle.y - icon / 2)
            rotate(box.degrees, pivot = Offset(icon / 2, icon / 2))
        }) {
            with(rotateIcon) {
                draw(Size(icon, icon), alpha = a,
                    colorFilter = ColorFilter.tint(ConcatColors.onAccent))
            }
        }
    }
}
