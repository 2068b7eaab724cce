/*
 * Wraps one frame of timeline drawing as a (DrawScope) -> Unit object, so it can go wherever a
 * draw lambda is accepted. Every value is fixed at construction and handed to drawTimeline in the
 * same order, with the scope last.
 */
package app.concat.editor.ui.editor

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer

import app.concat.editor.api.ProjectView
import app.concat.editor.media.MediaCache

/** Draw callback of the timeline canvas; hands the captured state to [drawTimeline]. */
internal class TimelineDraw(
    private val view: ProjectView,
    private val cache: MediaCache,
    private val measurer: TextMeasurer,
    private val playhead: Double,
    private val animatable: Animatable<*, *>,
    private val floatState: MutableFloatState,
    private val state: MutableState<*>,
    private val otherState: MutableState<*>,
    private val glyphs: TimelineGlyphs,
    private val label: String,
    private val words: MainWords,
    private val hint: String,
    private val bitmap: ImageBitmap,
    private val otherAnimatable: Animatable<*, *>,
) : (DrawScope) -> Unit {
    /**
     * The Animatable and state holders are passed as references, so drawTimeline can read their
     * current values at draw time, while playhead, label and hint stay as captured.
     */
    override fun invoke(scope: DrawScope) {
        drawTimeline(view, cache, measurer, playhead, animatable, floatState, state, otherState, glyphs, label, words,
            hint, bitmap, otherAnimatable, scope)
    }
}
