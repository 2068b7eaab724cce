/*
 * Draws a horizontal video timeline on one Canvas: the time under the centred needle is
 * `position`, and every clip is placed at x = centre + (t − position) × scale. A pointer handler
 * opened once per composable snapshots the view, position and scale at each touch-down and then
 * (in `handleGestures`) trims the selected clip by a handle, carries a long-pressed clip along its
 * lane or to another, scrolls the lanes, pinch-zooms the scale, scrubs and
 * flings the position, or treats a still press as a tap on a button or clip. The handler and the
 * drawing both call `layoutLanes`, so hit tests and painted rows agree. They also share state: the
 * scale, the trim preview in `drag`, the selection fade and the needle knob. Drawing runs in a
 * fixed order: lane backgrounds, clips, main-lane extras, selection frame, trim preview, then the
 * ruler and the needle on top.
 */
package app.concat.editor.ui.editor

import androidx.compose.animation.core.Animatable
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.concat.editor.R
import app.concat.editor.api.Clip
import app.concat.editor.api.ClipKind
import app.concat.editor.api.ProjectView
import app.concat.editor.media.MediaCache
import app.concat.editor.media.StripKey
import app.concat.editor.ui.icons.ConcatIcons
import app.concat.editor.ui.secondsLabel
import app.concat.editor.ui.theme.ConcatColors
import app.concat.editor.ui.theme.Dimens
import app.concat.editor.ui.theme.KindColors
import app.concat.editor.ui.theme.Motion
import app.concat.editor.ui.theme.Inter
import kotlinx.coroutines.Job
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Shortest length in seconds a trim may leave, 1/60 ≈ 0.0167 s; `trimRange` keeps both edges at
 * least this far apart.
 */
private const val MIN_LENGTH = 1.0 / 60.0

/** Ruler height above the lanes. */
internal val RULER = Dimens.ruler
/**
 * Height of a row whose track holds audio; `layoutLanes` prefers it over the overlay height
 * whenever any audio clip is on the track.
 */
private val SOUND_LANE = 40.dp
/**
 * Width of each trim handle. `drawSelection` uses it to paint the handles and the gesture loop
 * uses it to hit-test a press, so the two always match.
 */
private val HANDLE = 14.dp
/**
 * Vertical space between rows, converted to pixels once per layout and carried in
 * `LaneLayout.gap`.
 */
private val LANE_GAP = 6.dp
/**
 * Side of the square seam button; `buttonAt` widens its hit area by a slop around this size.
 */
private val CUT_BUTTON = 22.dp
/**
 * Side of the add square after the last main clip, shared by `drawMainExtras` and `buttonAt`.
 */
private val PLUS = 40.dp

/** The first track holding video or images; track 0 when there is none. */
fun mainTrackIndex(view: ProjectView): Int {
    // Ids of every track that holds a video or image clip; only membership matters, so duplicates
    // collapse in the set.
    val videoTracks = view.clips
        .filter { it.kind == ClipKind.Video || it.kind == ClipKind.Image }
        .map { it.trackId }.toSet()
    // Picks the earliest track in `view.tracks` order among them: with pictures on tracks 2 and 0,
    // index 0 wins. A miss gives -1, which maps to 0.
    val known = view.tracks.indexOfFirst { it.id in videoTracks }
    return if (known >= 0) known else 0
}

/**
 * The timeline: a ruler, the main lane, and a lane per other track. Everything paints
 * on one canvas; the needle stays in the middle and the clips move under it.
 */
@Composable
fun Timeline(
    view: ProjectView,
    projectPath: String,
    media: MediaCache,
    position: Double,
    selected: String?,
    onScrub: (Double) -> Unit,
    onSelect: (String?) -> Unit,
    /** Clip id, new start, target lane. */
    onMove: (String, Double, LaneTarget) -> Unit,
    onTrim: (String, String, Double) -> Unit,
    /** The + after the last clip of the main lane. */
    onAddMedia: () -> Unit,
    /** The cut button before the given clip was tapped. */
    onTransition: (String) -> Unit,
    onMuteTrack: (String, Boolean) -> Unit,
    /** The cover square before the first clip was tapped. */
    onCover: () -> Unit,
    modifier: Modifier = Modifier,
    coverBitmap: ImageBitmap? = null,
) {
    val density = LocalDensity.current
    // Starts at 64dp per second; a pinch changes it.
    val zoom = remember { mutableFloatStateOf(with(density) { 64.dp.toPx() }) }
    val pxPerSecond by zoom
    // Live trim preview, set on each move of a handle drag and cleared on release; the canvas
    // reads it to draw the ghost and to fade the original clip.
    // A long-pressed clip being carried previews here too.
    val dragging = remember { mutableStateOf<DragPreview?>(null) }
    val drag by dragging
    // The running decay scrub, if any; every touch-down cancels it so a finger stops the glide at
    // once.
    val fling = remember { mutableStateOf<Job?>(null) }
    // Vertical scroll of the lanes. null = automatic.
    val laneScroll = remember { mutableStateOf<Float?>(null) }
    val scrollY by laneScroll
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val measurer = rememberTextMeasurer()
    // Strings are resolved here in composition because the draw scope cannot read resources;
    // `drawMainExtras` draws them.
    val words = MainWords(
        stringResource(R.string.phoneCover_title),
        stringResource(R.string.phoneTimeline_muted),
        stringResource(R.string.voice_sound),
        stringResource(R.string.phoneTimeline_addMedia),
    )
    // The gesture handler outlives compositions, so it reads everything through these.
    val currentView = rememberUpdatedState(view)
    val currentPosition = rememberUpdatedState(position)
    val currentSelected = rememberUpdatedState(selected)
    val scrub = rememberUpdatedState(onScrub)
    val choose = rememberUpdatedState(onSelect)
    val move = rememberUpdatedState(onMove)
    val trim = rememberUpdatedState(onTrim)
    val addMedia = rememberUpdatedState(onAddMedia)
    val transition = rememberUpdatedState(onTransition)
    val muteTrack = rememberUpdatedState(onMuteTrack)
    val openCover = rememberUpdatedState(onCover)
    // The selection frame fades in on every new selection.
    val selection = remember { Animatable(1f) }
    // Keyed on the selected id, so each new selection restarts the fade from 0 to 1; a null
    // selection leaves the value alone since no frame is drawn then.
    LaunchedEffect(selected) {
        if (selected != null) {
            selection.snapTo(0f)
            selection.animateTo(1f, Motion.tweenShort())
        }
    }
    // Grows the needle's head while it is being dragged.
    val knob = remember { Animatable(0f) }
    // Painters are created in composition, where `rememberVectorPainter` is allowed, and handed to
    // the draw helpers as one bundle.
    val glyphs = TimelineGlyphs(
        rememberVectorPainter(ConcatIcons.textMark),
        rememberVectorPainter(ConcatIcons.music),
        rememberVectorPainter(ConcatIcons.image),
        rememberVectorPainter(ConcatIcons.film),
        rememberVectorPainter(ConcatIcons.transition),
        rememberVectorPainter(ConcatIcons.sparkle),
        rememberVectorPainter(ConcatIcons.plus),
        rememberVectorPainter(ConcatIcons.volume),
        rememberVectorPainter(ConcatIcons.volumeOff),
        rememberVectorPainter(ConcatIcons.filter),
        rememberVectorPainter(ConcatIcons.shapes),
    )

    // Keyed on `Unit`, the handler is never restarted by recomposition. It therefore reads props
    // through the `rememberUpdatedState` holders and reads `pxPerSecond`, `drag` and `fling` as
    // live state.
    Canvas(
        modifier.fillMaxSize().handleGestures(
            zoom, dragging, laneScroll, fling, knob, currentView, currentPosition, currentSelected,
            handleWidth = with(density) { HANDLE.toPx() },
            handlePx = with(density) { HANDLE.toPx() },
            snapPx = with(density) { 10.dp.toPx() },
            onSelect = choose, onScrub = scrub, onMove = move, onTrim = trim, onAddMedia = addMedia,
            onOpenCover = openCover, onTransition = transition, onMute = muteTrack,
            scope = scope, haptics = haptics,
        ),
    ) {
        // The scale the gesture handler zooms.
        val scale = if (pxPerSecond <= 0f) 64.dp.toPx() else pxPerSecond
        val centreX = size.width / 2f
        // Uses the current `position` prop, so the clips slide under the fixed needle as the
        // position changes.
        fun x(t: Double): Float = centreX + ((t - position) * scale).toFloat()
        // Rows are recomputed every frame from the current view and canvas height.
        val layout = layoutLanes(view, size.height, scrollY, this)
        // Read so the canvas redraws when strips and peaks arrive.
        media.version
        // Opaque page colour under everything.
        drawRect(ConcatColors.page)

        val main = layout.main
        val preview = drag
        // Lanes are clipped below the ruler.
        clipRect(top = RULER.toPx()) {
            // Row backgrounds: the main lane gets the well colour, other lanes a translucent panel
            // colour.
            for (row in layout.rows) {
                drawRoundRect(
                    if (row.main) ConcatColors.well else ConcatColors.launchPanel.copy(alpha = 0.6f),
                    topLeft = Offset(0f, row.top), size = Size(size.width, row.height),
                    cornerRadius = CornerRadius(0f),
                )
            }

            // A clip being dragged stays in place, faded; its ghost is drawn below.
            for (row in layout.rows) {
                // Clips are painted in list order within each row, so later clips cover earlier
                // ones where they overlap.
                for (clip in view.clips) {
                    if (clip.trackId == row.trackId) {
                        val lifted = preview?.clipId == clip.id
                        drawClip(
                            measurer, glyphs, media, projectPath, view, clip,
                            x(clip.start), x(clip.end), row, alpha = if (lifted) 0.3f else 1f,
                        )
                    }
                }
            }
            // Cover, sound badge, seam buttons and the add square paint after the clips so they
            // sit on top of them.
            if (main != null) {
                drawMainExtras(measurer, words, glyphs, media, view, main, selected, coverBitmap) { x(it) }
            }

            // The frame is skipped for the clip under a trim preview, because the ghost draws its
            // own frame at full strength.
            val selectedClip = view.clip(selected)
            if (selectedClip != null && preview?.clipId != selectedClip.id) {
                layout.rows.getOrNull(layout.rowOfTrack(selectedClip.trackId))?.let { row ->
                    drawSelection(
                        measurer, selectedClip, x(selectedClip.start), x(selectedClip.end),
                        row, alpha = selection.value,
                    )
                }
            }

            // The drop preview: the ghost on the row it would land on, and a dashed line
            // where that row is a new one above or below the others.
            if (preview != null) {
                // If the previewed clip is no longer in the view, only the snap line is drawn.
                val clip = view.clip(preview.clipId)
                if (clip != null) {
                    val gap = layout.gap
                    val target = when {
                        // A row index below zero stands for a new row above the top one: a
                        // synthetic row of overlay height, one gap above `layout.top`, with index
                        // -1 and an empty track id.
                        preview.row < 0 -> LaneRow(
                            -1, "", layout.top - gap - Dimens.overlayLane.toPx(),
                            Dimens.overlayLane.toPx(), main = false,
                        )
                        // An index past the last row stands for a new row one gap below
                        // `layout.bottom`.
                        preview.row >= layout.rows.size -> LaneRow(
                            -1, "", layout.bottom + gap, Dimens.overlayLane.toPx(), main = false,
                        )
                        else -> layout.rows[preview.row]
                    }
                    val isNewRow = preview.row < 0 || preview.row >= layout.rows.size
                    if (isNewRow) {
                        // The dashed marker runs through the middle of the gap beside the new row.
                        val y = if (preview.row < 0) layout.top - gap / 2f else layout.bottom + gap / 2f
                        drawLine(
                            ConcatColors.accent,
                            Offset(0f, y), Offset(size.width, y),
                            strokeWidth = 2.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 8f)),
                        )
                    }
                    // Ghost edges come from the preview's start and duration, not from the clip
                    // stored in the view.
                    val ghostLeft = x(preview.start)
                    val ghostRight = x(preview.start + preview.duration)
                    drawClip(
                        measurer, glyphs, media, projectPath, view, clip, ghostLeft, ghostRight,
                        target, alpha = 0.92f,
                    )
                    // A copy with the previewed timing, so the duration label shows the new length
                    // while dragging.
                    drawSelection(
                        measurer, clip.copy(start = preview.start, duration = preview.duration),
                        ghostLeft, ghostRight, target, 1f,
                    )
                }
                // The snap line.
                preview.snappedAt?.let { t ->
                    drawLine(
                        ConcatColors.accent, Offset(x(t), RULER.toPx()), Offset(x(t), size.height),
                        strokeWidth = 1.dp.toPx(),
                    )
                }
            }
        }

        // Ruler and needle paint last, over the lanes and the preview.
        drawRuler(measurer, position, scale, centreX)
        val needle = ConcatColors.accent
        // The needle's head sits 7 dp above the ruler's bottom edge.
        val headY = RULER.toPx() - 7.dp.toPx()
        drawLine(needle, Offset(centreX, headY), Offset(centreX, size.height), strokeWidth = 2.dp.toPx())
        // Head radius goes from 5 dp at rest to 7.5 dp when the knob animation reaches 1.
        val headR = (5f + knob.value * 2.5f).dp.toPx()
        drawCircle(needle, headR, Offset(centreX, headY))
        // An inner dot in the page colour at 35% of the radius makes the head read as a ring.
        drawCircle(ConcatColors.page, headR * 0.35f, Offset(centreX, headY))
    }
}

/**
 * The timeline's first pointer handler: at each touch-down it trims the selected clip by a handle,
 * pinch-zooms the scale, scrubs and flings the position, or treats a still press as a tap on a
 * button or clip. [handleGestures], which also carries clips between lanes and scrolls them, is the
 * one the timeline uses; this one stays beside it, unused.
 */
@Suppress("unused")
private fun Modifier.firstGestures(
    pxPerSecondState: MutableFloatState,
    dragState: MutableState<DragPreview?>,
    flingState: MutableState<Job?>,
    scrollYState: State<Float?>,
    knob: Animatable<Float, AnimationVector1D>,
    currentViewState: State<ProjectView>,
    currentPositionState: State<Double>,
    currentSelectedState: State<String?>,
    scrubState: State<(Double) -> Unit>,
    chooseState: State<(String?) -> Unit>,
    trimState: State<(String, String, Double) -> Unit>,
    addMediaState: State<() -> Unit>,
    transitionState: State<(String) -> Unit>,
    muteTrackState: State<(String, Boolean) -> Unit>,
    openCoverState: State<() -> Unit>,
    scope: CoroutineScope,
    haptics: HapticFeedback,
): Modifier {
    var pxPerSecond by pxPerSecondState
    var drag by dragState
    var fling by flingState
    val scrollY by scrollYState
    val currentView by currentViewState
    val currentPosition by currentPositionState
    val currentSelected by currentSelectedState
    val scrub by scrubState
    val choose by chooseState
    val trim by trimState
    val addMedia by addMediaState
    val transition by transitionState
    val muteTrack by muteTrackState
    val openCover by openCoverState
    return pointerInput(Unit) {
        // Pixel thresholds converted with the pointer scope's density, once per handler
        // lifetime.
        val snapPx = 10.dp.toPx()
        val handlePx = HANDLE.toPx()

        // Same fallback as the draw block: zero means never zoomed, so the default scale
        // applies until the first pinch sets a value.
        fun scaleNow(): Float = if (pxPerSecond <= 0f) 64.dp.toPx() else pxPerSecond

        // The target nearest to any of [edges] within [threshold] px: the needle, zero or
        // an edge of another clip. Returns the target and the index of the edge that met it.
        fun snap(threshold: Float, edges: List<Double>, clipId: String, scale: Float, needle: Double): Pair<Double, Int>? {
            return snap(threshold, currentViewState, edges, clipId, scale, needle)
        }

        // One pass of this block per gesture, from the first touch until every pointer lifts.
        awaitEachGesture {
            // Accepts a down even when something else already consumed it, so the timeline
            // always starts a gesture.
            val down = awaitFirstDown(requireUnconsumed = false)
            // A new touch stops any fling still scrubbing.
            fling?.cancel()
            fling = null
            // Snapshot at touch-down. Every move is measured as the total offset since the
            // down against these values, so the scrubs this gesture causes do not feed back
            // into its own mapping.
            val view = currentView
            val startPosition = currentPosition
            val startScale = scaleNow()
            val centre = size.width / 2f
            // Maps time to x as the screen stood at touch-down; trim handles and tap hits are
            // all tested with it.
            val xOf: (Double) -> Float = { t -> centre + ((t - startPosition) * startScale).toFloat() }
            // Same layout function as the painting, with the pointer scope's size, so a press
            // lands on the row that is drawn there.
            val layout = layoutLanes(view, size.height.toFloat(), scrollY, this)

            // A press on a handle of the selected clip trims that edge.
            val picked = currentSelected?.let { view.clip(it) }
            // Handles exist only on the selected clip and only within its row's height. The
            // start handle spans HANDLE px left of the start edge, and the end handle spans
            // HANDLE px right of the end edge.
            val pickedRow = picked?.let { layout.rows.getOrNull(layout.rowOfTrack(it.trackId)) }
            val edge = if (picked != null && pickedRow != null &&
                down.position.y >= pickedRow.top && down.position.y <= pickedRow.bottom
            ) {
                when {
                    // Example: start drawn at x 200 with 38 px handles, so a down at x 170
                    // picks "start". The edge is carried as the string "start" or "end" into
                    // `trimRange` and `onTrim`.
                    down.position.x in xOf(picked.start) - handlePx..xOf(picked.start) -> "start"
                    down.position.x in xOf(picked.end)..xOf(picked.end) + handlePx -> "end"
                    else -> null
                }
            } else {
                null
            }

            // Collects move samples after the slop so a scrub can end in a fling.
            val velocity = VelocityTracker()
            velocity.addPosition(down.uptimeMillis, down.position)
            var moved = false
            var pinched = false
            // Last clamped and snapped trim offset in seconds, committed on release.
            var trimDelta = 0.0
            // The previously snapped target, so the haptic fires once on reaching a new target
            // rather than on every move.
            var lastSnap: Double? = null
            while (true) {
                val event = awaitPointerEvent()
                // A second pressed pointer turns the gesture into a pinch for good: the zoom
                // multiplies the current scale, and afterwards it never trims, scrubs, flings
                // or taps.
                if (event.changes.count { it.pressed } > 1) {
                    pinched = true
                    val zoom = event.calculateZoom()
                    if (zoom != 1f) pxPerSecond = scaleNow() * zoom
                    event.changes.forEach { it.consume() }
                    continue
                }
                // The gesture follows only the first finger; it ends when that pointer lifts
                // or drops out of the event.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) break
                if (pinched) continue
                val dx = change.position.x - down.position.x
                // Below the touch slop the press may still be a tap. The needle knob grows
                // only for a scrub, never for a trim.
                if (!moved && abs(dx) > viewConfiguration.touchSlop) {
                    moved = true
                    if (edge == null) scope.launch { knob.animateTo(1f, Motion.tweenShort()) }
                }
                if (!moved) continue
                // Events are consumed only once the gesture is a real drag.
                change.consume()
                velocity.addPosition(change.uptimeMillis, change.position)
                if (picked != null && edge != null) {
                    // Limits for this edge, computed from the view captured at touch-down.
                    val (low, high) = trimRange(view, picked, edge)
                    val base = if (edge == "start") picked.start else picked.end
                    // Pixel offset converted to seconds and clamped: dx −50 px at 100 px/s
                    // gives −0.5 s, and with a low limit of −0.3 the delta becomes −0.3.
                    var delta = max(low, min(high, (dx / startScale).toDouble()))
                    // Only the moved edge is tested for snapping; the snapped offset is
                    // clamped again so a snap can never pass a neighbour or the source.
                    val hit = snap(snapPx, listOf(base + delta), picked.id, startScale, startPosition)
                    if (hit != null) delta = max(low, min(high, hit.first - base))
                    if (hit != null && hit.first != lastSnap) {
                        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    }
                    lastSnap = hit?.first
                    trimDelta = delta
                    // Moving the start shifts the start and shortens the duration by the same
                    // delta, so the end stays put; moving the end changes only the duration.
                    drag = DragPreview(
                        clipId = picked.id,
                        row = layout.rowOfTrack(picked.trackId),
                        start = if (edge == "start") picked.start + delta else picked.start,
                        duration = if (edge == "start") picked.duration - delta else picked.duration + delta,
                        snappedAt = hit?.first,
                    )
                } else {
                    // Dragging right shows earlier time. From 5 s, dx +100 px at 50 px/s gives
                    // 3 s; the result never goes below zero.
                    scrub(max(0.0, startPosition - dx / startScale))
                }
            }

            // A trim is committed only after the slop was passed; a still press on a handle
            // falls through to the tap branch instead.
            if (picked != null && edge != null && moved) {
                drag = null
                trim(picked.id, edge, trimDelta)
            } else if (moved) {
                scope.launch { knob.animateTo(0f, Motion.tweenShort()) }
                // Horizontal release velocity in px/s; a pinch or zero velocity gives no
                // fling.
                val speed = velocity.calculateVelocity().x
                if (!pinched && speed != 0f) {
                    // Decays the velocity into a travelled distance in px. It scrubs from the
                    // position at release, at the gesture's scale, until it settles or the
                    // next touch cancels it.
                    fling = scope.launch {
                        val from = currentPosition
                        Animatable(0f).animateDecay(speed, exponentialDecay()) {
                            scrub(max(0.0, from - value / startScale))
                        }
                    }
                }
            } else if (!pinched) {
                // A tap that never passed the slop and never pinched: buttons win over the
                // clips beneath them.
                when (val button = buttonAt(view, layout, down.position, xOf, this, currentSelected)) {
                    is TimelineButton.Cut -> transition(button.nextClipId)
                    is TimelineButton.Mute -> muteTrack(button.trackId, button.mute)
                    TimelineButton.Add -> addMedia()
                    TimelineButton.Cover -> openCover()
                    null -> {
                        // The row is chosen by height alone; a tap between rows or on the
                        // ruler finds none.
                        val row = layout.rows.firstOrNull {
                            down.position.y >= it.top && down.position.y <= it.bottom
                        }
                        // With overlapping clips the last one in list order wins, which is
                        // also the one painted on top.
                        val hit = row?.let { r ->
                            view.clips.lastOrNull {
                                it.trackId == r.trackId &&
                                    down.position.x >= xOf(it.start) && down.position.x <= xOf(it.end)
                            }
                        }
                        // A tap on empty space passes null, clearing the selection.
                        choose(hit?.id)
                    }
                    else -> Unit
                }
            }
        }
    }
}

/**
 * Rows from the last track to the first. The gap is measured in pixels once and
 * returned with the rows, so the layout and hit testing agree about where a row is.
 */
internal fun layoutLanes(
    view: ProjectView,
    height: Float,
    scrollY: Float?,
    density: Density,
): LaneLayout {
    // The main row gets the main-track height and the main flag, and `buttonAt` and
    // `drawMainExtras` find it through `layout.main`.
    val mainIndex = mainTrackIndex(view)
    val gap = with(density) { LANE_GAP.toPx() }
    // Tracks are walked in reverse, so the last track is the top row and track 0 the bottom. Each
    // height is paired with its track index for `rowsFrom`. Precedence is main, then audio, then
    // any clip, then empty.
    val heights = view.tracks.indices.reversed().map { i ->
        val track = view.tracks[i]
        val hasMedia = view.clips.any { it.trackId == track.id }
        val hasAudio = view.clips.any { it.trackId == track.id && it.kind == ClipKind.Audio }
        i to when {
            i == mainIndex -> with(density) { Dimens.mainTrack.toPx() }
            hasAudio -> with(density) { SOUND_LANE.toPx() }
            hasMedia -> with(density) { Dimens.overlayLane.toPx() }
            // An empty track still gets a row to drop onto.
            else -> with(density) { Dimens.emptyLane.toPx() }
        }
    }
    // Row heights plus one gap between each pair; with no tracks the gap count is clamped at zero
    // rather than −1.
    val totalHeight = heights.sumOf { it.second.toDouble() }.toFloat() +
        (heights.size - 1).coerceAtLeast(0) * gap
    // Vertical room for the lanes: the canvas height minus the ruler and a 16 dp bottom margin.
    val avail = height - with(density) { RULER.toPx() } - with(density) { 16.dp.toPx() }
    val top = with(density) { RULER.toPx() } + with(density) { 10.dp.toPx() }
    // When the rows fit, they are pushed down by 30% of the spare room: with 400 px available and
    // 200 px of rows, they start 60 px below `top`. Otherwise they are laid out once from `top` to
    // measure, then shifted up by the given scroll or by `autoScroll`.
    val y = if (totalHeight <= avail) top + (avail - totalHeight) * 0.3f else {
        val raw = LaneLayout(rowsFrom(view, heights, top, gap, mainIndex), gap)
        top - (scrollY ?: autoScroll(raw, height, density))
    }
    // The final rows are rebuilt from the chosen start so every `top` reflects the scroll.
    return LaneLayout(rowsFrom(view, heights, y, gap, mainIndex), gap)
}

private fun rowsFrom(
    view: ProjectView,
    heights: List<Pair<Int, Float>>,
    startY: Float,
    gap: Float,
    mainIndex: Int,
): List<LaneRow> {
    var y = startY
    // Stacks rows downward: each row starts at the previous top plus its height and one gap, and
    // keeps the track index, id and main flag.
    return heights.map { (i, h) ->
        val row = LaneRow(i, view.tracks[i].id, y, h, main = i == mainIndex)
        y += h + gap
        row
    }
}

/**
 * The target nearest to any of [edges] within [threshold] px: the needle, zero or an edge of
 * another clip of [view]. Returns the target and the index of the edge that met it.
 */
internal fun snap(threshold: Float, view: State<ProjectView>, edges: List<Double>, clipId: String, scale: Float, needle: Double): Pair<Double, Int>? {
    // Snap candidates, needle first and then zero, so on an exact tie the needle wins
    // because later targets must be strictly closer.
    val targets = ArrayList<Double>()
    targets.add(needle)
    targets.add(0.0)
    for (clip in view.value.clips) {
        // The moving clip's own edges are left out, so it cannot snap to itself.
        if (clip.id != clipId) {
            targets.add(clip.start)
            targets.add(clip.end)
        }
    }
    // The pixel threshold is converted to seconds at the gesture's scale: 30 px at 100
    // px/s accepts targets within 0.3 s, and each hit tightens the bound further.
    var best = threshold.toDouble() / scale
    var found: Pair<Double, Int>? = null
    edges.forEachIndexed { index, edge ->
        for (target in targets) {
            val distance = abs(target - edge)
            if (distance < best) {
                found = target to index
                best = distance
            }
        }
    }
    return found
}

/** Scroll that brings the main lane a little above the middle, within the content's range. */
internal fun autoScroll(
    layout: LaneLayout,
    height: Float,
    density: Density,
): Float {
    // Without a main row there is nothing to centre on, so no scroll.
    val main = layout.main ?: return 0f
    val rule = with(density) { RULER.toPx() }
    val avail = height - rule - with(density) { 16.dp.toPx() }
    // Content height from the top of the first row to the bottom of the last; any excess over the
    // available room is the scroll range.
    val content = layout.bottom - layout.top
    val maxScroll = maxOf(0f, content - avail)
    // Puts the main row's centre at 55% of the canvas height. Main centre 700 and height 800 give
    // 260, clamped into 0..maxScroll, and the main centre then lands at 440.
    return (main.centre - height * 0.55f).coerceIn(0f, maxScroll)
}

/** What a tap on the main lane hit, if anything. */
internal fun buttonAt(
    view: ProjectView,
    layout: LaneLayout,
    at: Offset,
    x: (Double) -> Float,
    density: Density,
    selected: String?,
): TimelineButton? {
    val main = layout.main ?: return null
    // Extra tolerance so slightly missed taps still hit.
    val slop = with(density) { 10.dp.toPx() }
    // Only main-lane clips, in time order, so each neighbouring pair is a possible seam.
    val clips = view.clips.filter { it.trackId == main.trackId }.sortedBy { it.start }
    // Seam buttons are tested first, within a band around the lane centre of half a button plus
    // the slop.
    if (abs(at.y - main.centre) < with(density) { CUT_BUTTON.toPx() } / 2 + slop) {
        for (i in 0 until clips.size - 1) {
            val a = clips[i]
            val b = clips[i + 1]
            // Clips touch when the gap is at most 1 ms; the tap must fall within half a button
            // plus half the slop of the seam. The button belongs to the later clip, matching
            // `onTransition`'s "before the given clip". As drawn, a seam beside the selected clip
            // has none.
            if (abs(a.end - b.start) <= 0.001 && a.id != selected && b.id != selected &&
                abs(at.x - x(b.start)) < with(density) { CUT_BUTTON.toPx() } / 2 + slop / 2
            ) {
                return TimelineButton.Cut(b.id)
            }
        }
    }
    // Everything else on the main lane lies within its height plus the slop.
    if (at.y < main.top - slop || at.y > main.bottom + slop) return null
    // Mirrors `drawMainExtras`: the add square starts 12 dp after the last clip's end, or after
    // time 0 on an empty lane.
    val endX = x((clips.maxOfOrNull { it.end }) ?: 0.0)
    val plusLeft = endX + with(density) { 12.dp.toPx() }
    val plusRight = plusLeft + with(density) { PLUS.toPx() }
    if (at.x in (plusLeft - slop)..(plusRight + slop)) return TimelineButton.Add
    // The cover square is as wide as the main row is tall and ends 12 dp before time 0, as it is
    // drawn.
    val coverRight = x(0.0) - with(density) { 12.dp.toPx() }
    val coverLeft = coverRight - main.height
    if (at.x in coverLeft..coverRight) return TimelineButton.Cover
    // The sound badge occupies a 40 dp span ending 10 dp left of the cover and reacts only when
    // the lane has video clips.
    val badgeRight = coverLeft - with(density) { 10.dp.toPx() }
    val badgeLeft = badgeRight - with(density) { 40.dp.toPx() }
    if (at.x in badgeLeft..badgeRight) {
        val videos = clips.filter { it.kind == ClipKind.Video }
        if (videos.isNotEmpty()) {
            // The target state is muted when any video is still audible, so one tap mutes all; it
            // unmutes only when every video is already muted.
            return TimelineButton.Mute(main.trackId, videos.any { !it.muted })
        }
    }
    return null
}

/**
 * How far an edge of [clip] may move. Neither edge may pass a neighbour on the same
 * track or leave less than [MIN_LENGTH]; video and audio also stop at the ends of
 * their source.
 *
 * Returns (lowest delta, highest delta) for the start moved from `clip.start`, or the
 * end moved from `clip.end`.
 */
internal fun trimRange(view: ProjectView, clip: Clip, edge: String): Pair<Double, Double> {
    // Neighbours are the other clips on the same track, whatever their kind.
    val others = view.clips.filter { it.trackId == clip.trackId && it.id != clip.id }
    val takesMedia = clip.kind == ClipKind.Video || clip.kind == ClipKind.Audio
    val media = view.mediaOf(clip)
    // Unknown length means no ceiling from the source.
    val sourceLength: Double? = media?.duration
    return when (edge) {
        "start" -> {
            // The latest end at or before the start bounds the start; the 1e-6 tolerance counts
            // touching clips. With no such clip the bound is time 0, so a start never goes
            // negative.
            val prior = others.filter { it.end <= clip.start + 1e-6 }.maxOfOrNull { it.end } ?: 0.0
            val earlier = prior - clip.start
            // The start may move right until MIN_LENGTH remains.
            val later = clip.duration - MIN_LENGTH
            if (takesMedia) {
                // `sourceStart / speed` is how much earlier source the timeline can show. A
                // sourceStart of 2 s at speed 2 lets the start extend 1 s, and the larger (less
                // negative) limit wins. The speed floor avoids dividing by zero.
                maxOf(earlier, -(clip.sourceStart) / maxOf(clip.speed, 1e-6)) to later
            } else { earlier to later }
        }
        else -> {
            // The earliest start at or after the end bounds the end; with no such clip the track
            // gives no limit.
            val next = others.filter { it.start >= clip.end - 1e-6 }.minOfOrNull { it.start } ?: Double.MAX_VALUE
            val laterByTrack = next - clip.end
            // Source left after sourceStart, in timeline seconds, minus the current duration. A 10
            // s source with sourceStart 2, speed 1 and duration 5 allows 3 s more.
            val laterBySource = if (takesMedia && sourceLength != null)
                (sourceLength - clip.sourceStart) / maxOf(clip.speed, 1e-6) - clip.duration
            else laterByTrack
            -(clip.duration - MIN_LENGTH) to maxOf(0.0, minOf(laterByTrack, laterBySource))
        }
    }
}

/** The ruler's label style. */
private fun ruleStyle() = TextStyle(
    color = ConcatColors.fgDim, fontSize = 9.sp, fontFamily = Inter, fontFeatureSettings = "tnum",
)

// ────────────────────────────── Painting. ──────────────────────────────

private fun DrawScope.drawRuler(measurer: TextMeasurer, position: Double, scale: Float, centreX: Float) {
    // Opaque, so the lanes do not show through it.
    drawRect(ConcatColors.page, Offset.Zero, Size(size.width, RULER.toPx()))
    // Labels every 1/2/5/10 s as the timeline narrows.
    val step = when {
        // Label spacing widens as the scale shrinks; the thresholds are compared in pixels per
        // second.
        scale > 90.dp.toPx() -> 1.0
        scale > 40.dp.toPx() -> 2.0
        scale > 15.dp.toPx() -> 5.0
        else -> 10.0
    }
    // Half the canvas width expressed in seconds.
    val visible = centreX / scale
    // The first tick is rounded down to a step multiple and the last rounded up. At position 12, 7
    // visible seconds and step 5, the range is 5..20; ticks before zero are dropped.
    var t = floor((position - visible) / step) * step
    val end = ceil((position + visible) / step) * step
    t = maxOf(0.0, t)
    val style = ruleStyle()
    val y = 8.dp.toPx()
    while (t <= end) {
        val x = centreX + ((t - position) * scale).toFloat()
        // Whole seconds shown as minutes and seconds, so 125 becomes 02:05.
        val whole = t.toLong()
        val label = "%02d:%02d".format(whole / 60, whole % 60)
        val m = measurer.measure(text = label, style = style)
        val left = x - m.size.width / 2f
        // Labels that would touch the needle are left out.
        if (left >= 0 && left + m.size.width <= size.width) {
            if (abs(x - centreX) > m.size.width / 2f + 2.dp.toPx()) {
                drawText(m, topLeft = Offset(left, y - m.size.height / 2f))
            }
        }
        // A dot halfway between labels, drawn even where its label was left out.
        val mid = centreX + ((t + step / 2 - position) * scale).toFloat()
        if (mid in 0f..size.width) drawCircle(ConcatColors.fgDim, radius = 1.2f.dp.toPx(), center = Offset(mid, y))
        t += step
    }
}

// ────────────────────────────── Item content. ──────────────────────────────

/** Draws a vector glyph at the given top left, tinted. */
private fun DrawScope.glyph(painter: VectorPainter, at: Offset, size: Float, tint: Color) {
    // The painter draws from the origin, so the scope is moved to the target corner and the glyph
    // drawn as a size×size square.
    translate(at.x, at.y) {
        with(painter) { draw(Size(size, size), colorFilter = ColorFilter.tint(tint)) }
    }
}

/**
 * Maps each clip kind to its lane icon; several kinds share an icon.
 */
private fun kindGlyph(glyphs: TimelineGlyphs, clip: Clip): VectorPainter = when (clip.kind) {
    ClipKind.Text -> glyphs.text
    ClipKind.Shape -> glyphs.shapes
    ClipKind.Audio, ClipKind.SoundLayer -> glyphs.music
    ClipKind.Image -> glyphs.image
    ClipKind.Video -> glyphs.film
    ClipKind.Transition -> glyphs.transition
    ClipKind.Layer -> glyphs.filter
    ClipKind.Other -> glyphs.shapes
}

private fun DrawScope.drawClip(
    measurer: TextMeasurer,
    glyphs: TimelineGlyphs,
    media: MediaCache,
    projectPath: String,
    view: ProjectView,
    clip: Clip,
    left: Float,
    right: Float,
    row: LaneRow,
    alpha: Float,
) {
    // Clips entirely off either side of the canvas are not drawn.
    if (right < 0f || left > size.width) return
    val color = KindColors.of(clip.kind)
    // Rows other than the main one are inset by 1 dp at top and bottom.
    val inset = if (row.main) 0f else 1.dp.toPx()
    // The right edge is kept at least 3 px past the left edge, so a very short clip still shows as
    // a sliver.
    val rect = Rect(left + 1f, row.top + inset, max(left + 3f, right - 1f), row.bottom - inset)
    val radius = CornerRadius((if (row.main) 6 else 5).dp.toPx())
    val outline = Path().apply { addRoundRect(RoundRect(rect, radius)) }
    // Without a source path, video, image and audio clips fall through to the plain colour block.
    val file = view.mediaOf(clip)?.path
    // Thumbnails and waveform are clipped to the rounded outline so they do not spill over the
    // corners.
    clipPath(outline) {
        if ((clip.kind == ClipKind.Video || clip.kind == ClipKind.Image) && file != null) {
            drawRect(color.well.copy(alpha = alpha), rect.topLeft, rect.size)
            drawFilmstrip(media, file, clip, rect, alpha)
            // Pictures on the other lanes are darkened by a quarter so they read as secondary.
            if (!row.main) {
                drawRect(Color.Black.copy(alpha = alpha * 0.25f), rect.topLeft, rect.size)
            }
        } else if (clip.kind == ClipKind.Audio && file != null) {
            drawRect(color.well.copy(alpha = alpha), rect.topLeft, rect.size)
            // The waveform starts 13 dp below the top, leaving a band for the audio icon and name.
            drawWaveform(
                media, projectPath, file, clip,
                Rect(rect.left, rect.top + 13.dp.toPx(), rect.right, rect.bottom - 1.dp.toPx()),
                color.color.copy(alpha = alpha),
            )
        } else {
            // All other kinds are a solid kind colour at 92% of the given alpha.
            drawRect(color.color.copy(alpha = alpha * 0.92f), rect.topLeft, rect.size)
        }
    }

    val width = rect.width
    val glyphSize = 14.dp.toPx()
    // Clamped to the canvas, so the icon and name stay visible when the clip begins off the left
    // edge.
    val labelLeft = max(rect.left, 0f)
    // Icon and name on the other lanes; the main lane shows pictures only.
    if (!row.main && width > 22.dp.toPx()) {
        val audio = clip.kind == ClipKind.Audio
        val iconSize = if (audio) 10.dp.toPx() else glyphSize
        // Audio icons sit in the top band above the waveform; the others are centred on the row.
        val iconY = if (audio) rect.top + 7.dp.toPx() else row.centre
        val iconX = labelLeft + 6.dp.toPx()
        glyph(kindGlyph(glyphs, clip), Offset(iconX, iconY - iconSize / 2f), iconSize, Color.White.copy(alpha = alpha))
        val textX = iconX + (iconSize + 4.dp.toPx())
        // Space left for the name; under 12 dp the name is skipped and only the icon shows.
        val room = (rect.right - textX - 6.dp.toPx()).toInt()
        if (room > 12.dp.toPx()) {
            // A blank name falls back to the kind's enum name, cut with an ellipsis to one line.
            val name = clip.name
            val m = measurer.measure(
                if (name.isBlank()) clip.kind.name else name,
                style = TextStyle(
                    color = Color.White.copy(alpha = if (audio) 0.85f * alpha else alpha),
                    fontSize = (if (audio) 9 else 11).sp,
                    fontFamily = Inter,
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                constraints = Constraints(maxWidth = room),
            )
            drawText(m, topLeft = Offset(textX, iconY - m.size.height / 2f))
        }
    }

    // Main-lane badges are laid left to right from 4 dp inside the clip, each kept at least 4 dp
    // from the canvas edge.
    var badgeX = rect.left + 4.dp.toPx()
    val badgeY = rect.top + 3.dp.toPx()
    if (row.main && abs(clip.speed - 1.0) > 0.001 && width > 36.dp.toPx()) {
        // The speed is printed with one decimal, for example 2.0x, and shown only when it differs
        // from 1 by more than 0.001.
        val label = "%.1fx".format(clip.speed)
        // The next badge starts after this one's width plus a 4 dp gap.
        badgeX += drawBadge(measurer, label, Offset(max(badgeX, 4.dp.toPx()), badgeY)) + 4.dp.toPx()
    }
    // The muted badge appears only on the main lane and only when the clip is wider than 28 dp.
    if (row.main && clip.muted && width > 28.dp.toPx()) {
        val icon = 12.dp.toPx()
        drawRoundRect(
            Color.Black.copy(alpha = 0.55f),
            Offset(max(badgeX, 4.dp.toPx()), badgeY),
            Size(icon + 6.dp.toPx(), icon + 4.dp.toPx()),
            CornerRadius(4.dp.toPx()),
        )
        glyph(
            glyphs.volumeOff,
            Offset(max(badgeX, 4.dp.toPx()) + 3.dp.toPx(), badgeY + 2.dp.toPx()),
            icon, Color.White,
        )
    }
    // A dot for clips with video effects.
    if (clip.videoEffects.isNotEmpty() && clip.kind != ClipKind.Transition && width > 18.dp.toPx()) {
        // The dot sits 7 dp in from the top right corner.
        drawCircle(
            ConcatColors.accent, 3.dp.toPx(),
            Offset(rect.right - 7.dp.toPx(), rect.top + 7.dp.toPx()),
        )
    }
}

/** A small label on a rounded background; returns its width. */
private fun DrawScope.drawBadge(
    measurer: TextMeasurer,
    text: String,
    at: Offset,
    background: Color = Color.Black.copy(alpha = 0.6f),
): Float {
    val m = measurer.measure(
        text,
        TextStyle(color = Color.White, fontSize = 9.sp, fontFamily = Inter, fontFeatureSettings = "tnum"),
    )
    val pad = 4.dp.toPx()
    // Text width plus 4 dp on each side; callers advance by this value.
    val w = m.size.width + pad * 2
    drawRoundRect(background, at, Size(w, m.size.height + 2.dp.toPx()), CornerRadius(4.dp.toPx()))
    drawText(m, topLeft = Offset(at.x + pad, at.y + 1.dp.toPx()))
    return w
}

/** Square frames along the clip, taken from one strip image of the clip's source range. */
private fun DrawScope.drawFilmstrip(media: MediaCache, file: String, clip: Clip, box: Rect, alpha: Float) {
    val h = box.height
    // Tiles are squares as tall as the box: 250 px wide and 80 px tall gives 4 tiles, the last one
    // clipped.
    val tiles = ceil(box.width / h).toInt().coerceAtLeast(1)
    // The frame count requested from the cache, capped at 60.
    var frames = MediaCache.bucket(tiles).coerceAtMost(60)
    // An image asks for the range 0..0; a video asks for the source range it plays, sourceStart to
    // sourceStart + duration × speed.
    val from = if (clip.kind == ClipKind.Image) 0.0 else clip.sourceStart
    val to = if (clip.kind != ClipKind.Image) clip.sourceStart + clip.duration * clip.speed else 0.0
    // Times are rounded to hundredths and the height clamped to 16..240 px in the key, so small
    // changes share one strip. While no strip is available, only the well colour shows.
    val strip = media.strip(
        StripKey(file, round2(from), round2(to), frames, h.roundToInt().coerceIn(16, 240)),
    ) ?: return
    // A strip cached for another frame count: work out its count from its shape.
    val guess = max(1, (strip.width.toFloat() / max(1, strip.height) + 0.5f).toInt())
    // If the width does not divide evenly by the frame count, the count is taken from the shape,
    // assuming square frames: a 480×80 strip gives 6.
    if (strip.width % frames != 0 || strip.width / frames <= 0) frames = guess
    val cell = strip.width / frames
    // Each frame is cropped to a centred square so tiles keep their proportions.
    val side = min(cell, strip.height)
    // Only tiles that overlap the canvas are drawn.
    val first = max(0, floor((0f - box.left) / h).toInt())
    val last = min(tiles - 1, ceil((size.width - box.left) / h).toInt())
    for (i in first..last) {
        val offset = i * h
        // Each tile shows the frame at its centre's fraction of the box. Tile 2 with an 80 px
        // height in a 250 px box has its centre at 200, so 0.8 of the frames; the fraction is held
        // below 1 so the last index stays in range.
        val frame = (((offset + h / 2f) / box.width).coerceIn(0f, 0.9999f) * frames).toInt().coerceIn(0, frames - 1)
        // One extra pixel of width closes hairline seams between neighbouring tiles.
        drawImage(
            strip,
            srcOffset = IntOffset(frame * cell + (cell - side) / 2, (strip.height - side) / 2),
            srcSize = IntSize(side, side),
            dstOffset = IntOffset((box.left + offset).roundToInt(), box.top.roundToInt()),
            dstSize = IntSize(ceil(h).toInt() + 1, box.height.roundToInt()),
            alpha = alpha,
        )
    }
}

/**
 * Rounds to two decimals: 1.234 becomes 1.23.
 */
private fun round2(value: Double): Double = (value * 100).roundToInt() / 100.0

private fun DrawScope.drawWaveform(
    media: MediaCache,
    projectPath: String,
    file: String,
    clip: Clip,
    box: Rect,
    colour: Color,
) {
    // Nothing is drawn until peaks are available or when the peak list is empty.
    val peaks = media.peaks(projectPath, file) ?: return
    if (peaks.max.isEmpty()) return
    val mid = box.center.y
    val amplitude = box.height * 0.42f
    val step = 2.dp.toPx()
    // Pixels per timeline second; the duration floor avoids dividing by zero.
    val pxPerSecond = box.width / clip.duration.coerceAtLeast(1e-6)
    var x = max(box.left, 0f)
    val stop = min(box.right, size.width)
    while (x < stop) {
        // Each x maps to a source time, sourceStart plus the timeline offset times the speed, and
        // then to a peak index. With sourceStart 1, 100 px at 50 px/s and speed 1 that is 3 s,
        // index 300 at 100 peaks per second.
        val i = ((clip.sourceStart + (x - box.left) / pxPerSecond * clip.speed) * peaks.perSecond).toInt()
        if (i >= 0 && i < peaks.max.size) {
            val top = mid - peaks.max[i].coerceIn(0f, 1f) * amplitude
            // A missing minimum mirrors the maximum, giving a symmetric bar.
            val bottom = mid - peaks.min.getOrElse(i) { -peaks.max[i] }.coerceIn(-1f, 0f) * amplitude
            // Every bar is at least 1 px tall, so silence still shows a line.
            drawLine(colour, Offset(x, top), Offset(x, max(bottom, top + 1f)), strokeWidth = step * 0.6f)
        }
        x += step
    }
}

/** The selection frame with a trim handle on each side, and the duration when it fits. */
private fun DrawScope.drawSelection(
    measurer: TextMeasurer,
    clip: Clip,
    left: Float,
    right: Float,
    row: LaneRow,
    alpha: Float,
) {
    // The frame is culled only when it and its handles are fully off screen.
    if (right < -HANDLE.toPx() || left > size.width + HANDLE.toPx()) return
    val stroke = 3.dp.toPx()
    val half = stroke / 2f
    // The stroke is centred on these edges, so its inner side lies on the row's top and bottom.
    val top = row.top - half
    val bottom = row.bottom + half
    val span = right - left
    val frameHeight = bottom - top
    // The frame is at least 2 px wide, so a zero-length clip still shows.
    drawRoundRect(
        ConcatColors.accent.copy(alpha = alpha), Offset(left, top), Size(max(2f, span), frameHeight),
        CornerRadius(2.dp.toPx()), style = Stroke(stroke),
    )
    val handle = HANDLE.toPx()
    val corner = CornerRadius(6.dp.toPx())
    val handleColour = Color.White.copy(alpha = alpha)
    val gripColour = ConcatColors.page.copy(alpha = alpha)
    // Handles are one stroke taller than the frame and cover its outer edge above and below.
    val handleHeight = frameHeight + stroke
    val handleTop = top - half
    val handleBottom = handleTop + handleHeight
    // Only the outer corners of each handle are rounded, so the handle joins the frame flat.
    val leftHandle = Path().apply {
        addRoundRect(RoundRect(Rect(left - handle, handleTop, left, handleBottom), topLeft = corner, bottomLeft = corner))
    }
    drawPath(leftHandle, handleColour)
    val rightHandle = Path().apply {
        addRoundRect(RoundRect(Rect(right, handleTop, right + handle, handleBottom), topRight = corner, bottomRight = corner))
    }
    drawPath(rightHandle, handleColour)
    // The grip's half-length is 8 dp at most, or 22% of the handle height on short rows.
    val grip = min(8.dp.toPx(), handleHeight * 0.22f)
    val centre = row.centre
    val leftGrip = left - handle / 2f
    drawLine(
        gripColour, Offset(leftGrip, centre - grip), Offset(leftGrip, centre + grip),
        strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round,
    )
    val rightGrip = right + handle / 2f
    drawLine(
        gripColour, Offset(rightGrip, centre - grip), Offset(rightGrip, centre + grip),
        strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round,
    )
    // The duration label is drawn only in frames wider than 34 dp and rows at least 40 dp tall.
    if (span > 34.dp.toPx()) {
        val m = measurer.measure(
            secondsLabel(clip.duration),
            TextStyle(color = Color.White, fontSize = 9.sp, fontFamily = Inter, fontFeatureSettings = "tnum"),
        )
        val pad = 4.dp.toPx()
        // The label stays at least 4 dp from the canvas's left edge and ends inside the clip's
        // right edge; if the two limits clash, the right one wins.
        val boxX = max(left + 4.dp.toPx(), 4.dp.toPx())
            .coerceAtMost(right - m.size.width - pad * 2 - 4.dp.toPx())
        val boxY = row.bottom - m.size.height - 5.dp.toPx()
        if (row.height >= 40.dp.toPx()) {
            drawRoundRect(
                Color.Black.copy(alpha = alpha * 0.65f), Offset(boxX, boxY),
                Size(m.size.width + pad * 2, m.size.height + 2.dp.toPx()),
                CornerRadius(4.dp.toPx()),
            )
            drawText(m, topLeft = Offset(boxX + pad, boxY + 1.dp.toPx()), alpha = alpha)
        }
    }
}

/**
 * What the main lane has besides its clips: the cover square and the sound badge before
 * the start, a cut button on each seam, and the + after the end.
 */
private fun DrawScope.drawMainExtras(
    measurer: TextMeasurer,
    words: MainWords,
    glyphs: TimelineGlyphs,
    media: MediaCache,
    view: ProjectView,
    main: LaneRow,
    selected: String?,
    cover: ImageBitmap?,
    x: (Double) -> Float,
) {
    // Main-lane clips in time order, for the seam pairs and the end position.
    val clips = view.clips.filter { it.trackId == main.trackId }.sortedBy { it.start }
    // The cover is a square as wide as the lane is tall, ending 12 dp before time 0, and drawn
    // only while any of it is on screen.
    val coverRight = x(0.0) - 12.dp.toPx()
    val coverLeft = coverRight - main.height
    if (coverRight > 0f) {
        val rect = Rect(coverLeft, main.top, coverRight, main.bottom)
        val outline = Path().apply { addRoundRect(RoundRect(rect, CornerRadius(6.dp.toPx()))) }
        clipPath(outline) {
            drawRect(ConcatColors.raised, rect.topLeft, rect.size)
            val first = clips.firstOrNull { it.kind == ClipKind.Video || it.kind == ClipKind.Image }
            val file = first?.let { view.mediaOf(it)?.path }
            // A given cover bitmap always takes precedence; it is stretched to the square.
            if (cover != null) {
                drawImage(
                    cover,
                    dstOffset = IntOffset(rect.left.roundToInt(), rect.top.roundToInt()),
                    dstSize = IntSize(rect.width.roundToInt(), rect.height.roundToInt()),
                )
            } else if (first != null && file != null) {
                // Without a cover, the first frame of the first picture.
                drawFilmstrip(media, file, first.copy(duration = first.duration.coerceAtMost(0.5)), rect, 1f)
            }
            // A dark band along the bottom 16 dp holds the cover label.
            drawRect(
                Color.Black.copy(alpha = 0.72f),
                Offset(rect.left, rect.bottom - 16.dp.toPx()),
                Size(rect.width, 16.dp.toPx()),
            )
        }
        drawRoundRect(
            ConcatColors.lineStrong, rect.topLeft, rect.size, CornerRadius(6.dp.toPx()),
            style = Stroke(1.dp.toPx()),
        )
        // The label is centred in that band.
        val label = measurer.measure(
            words.cover,
            TextStyle(color = Color.White, fontSize = 9.sp, fontFamily = Inter),
        )
        drawText(
            label,
            topLeft = Offset(
                rect.center.x - label.size.width / 2f,
                rect.bottom - 8.dp.toPx() - label.size.height / 2f,
            ),
        )

        // The sound badge stands for the lane's video clips only and is drawn only when there are
        // some.
        val videos = clips.filter { it.kind == ClipKind.Video }
        if (videos.isNotEmpty()) {
            // It shows muted only when every video is muted; one audible video shows the sound
            // state.
            val allMuted = videos.all { it.muted }
            val radius = 15.dp.toPx()
            // The badge circle is centred 10 dp plus its radius to the left of the cover.
            val cx = coverLeft - 10.dp.toPx() - radius
            // Skipped once the whole circle has scrolled off the left edge.
            if (cx + radius > 0f) {
                drawCircle(ConcatColors.raised, radius, Offset(cx, main.centre - 6.dp.toPx()))
                val icon = 16.dp.toPx()
                val painter = if (allMuted) glyphs.volumeOff else glyphs.volume
                val halfIcon = icon / 2
                glyph(
                    painter, Offset(cx - halfIcon, main.centre - 6.dp.toPx() - halfIcon), icon,
                    if (allMuted) ConcatColors.fgMuted else ConcatColors.fg,
                )
                val m = measurer.measure(
                    if (allMuted) words.muted else words.sound,
                    TextStyle(color = ConcatColors.fgMuted, fontSize = 8.sp, fontFamily = Inter),
                )
                drawText(m, topLeft = Offset(cx - m.size.width / 2f, main.centre + radius - 4.dp.toPx()))
            }
        }
    }

    // Cut buttons on seams between touching clips, accented where a transition sits.
    val transitions = view.clips.filter { it.kind == ClipKind.Transition }
    // Each neighbouring pair of main-lane clips is a candidate seam.
    for (i in 0 until clips.size - 1) {
        val a = clips[i]
        val b = clips[i + 1]
        // Touching within 1 ms counts as a seam. No button is drawn on a seam beside the selected
        // clip, where its trim handles are painted.
        if (abs(a.end - b.start) <= 0.001 && a.id != selected && b.id != selected) {
            val cx = x(b.start)
            // A 20 px margin keeps buttons partly on screen while they cross either edge.
            if (cx >= -20f && cx <= size.width + 20) {
                val side = CUT_BUTTON.toPx()
                // Accent fill when a transition clip on any track spans the seam time within 1 ms;
                // white otherwise.
                val fill = if (transitions.any { it.start <= b.start + 0.001 && it.end >= b.start - 0.001 }) {
                    ConcatColors.accent
                } else {
                    Color.White
                }
                val halfSide = side / 2
                val left = cx - halfSide
                drawRoundRect(
                    fill, Offset(left, main.centre - halfSide), Size(side, side),
                    CornerRadius(5.dp.toPx()),
                )
                drawRoundRect(
                    ConcatColors.page.copy(alpha = 0.5f), Offset(left, main.centre - halfSide), Size(side, side),
                    CornerRadius(5.dp.toPx()), style = Stroke(1.dp.toPx()),
                )
                val icon = 14.dp.toPx()
                val halfIcon = icon / 2
                glyph(
                    glyphs.transition, Offset(cx - halfIcon, main.centre - halfIcon), icon,
                    ConcatColors.onAccent,
                )
            }
        }
    }

    // The add square starts 12 dp after the last clip's end, or after time 0 when the lane is
    // empty.
    val plusX = x(clips.maxOfOrNull { it.end } ?: 0.0) + 12.dp.toPx()
    if (plusX < size.width) {
        val side = PLUS.toPx()
        drawRoundRect(
            Color.White, Offset(plusX, main.centre - side / 2), Size(side, side),
            CornerRadius(8.dp.toPx()),
        )
        val icon = 22.dp.toPx()
        glyph(
            glyphs.plus, Offset(plusX + (side - icon) / 2, main.centre - icon / 2), icon,
            ConcatColors.page,
        )
        // The hint text shows only on an empty lane and only when it fits entirely on screen.
        if (clips.isEmpty()) {
            val m = measurer.measure(
                words.addMedia,
                TextStyle(color = ConcatColors.fgMuted, fontSize = 13.sp, fontFamily = Inter),
            )
            val textX = plusX + side + 10.dp.toPx()
            if (m.size.width + textX <= size.width) {
                drawText(m, topLeft = Offset(textX, main.centre - m.size.height / 2f))
            }
        }
    }
}
