/*
 * Packs the whole argument list of recomposeTimeline into a (Composer, Int) -> Unit object, so the
 * timeline call can be replayed later with only a Composer and an Int supplied.
 */
package app.concat.editor.ui.editor

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap

import app.concat.editor.api.ProjectView
import app.concat.editor.media.MediaCache

/** Recomposition callback of the timeline; hands the captured arguments to [recomposeTimeline]. */
internal class TimelineRestart(
    private val view: ProjectView,
    private val label: String,
    private val cache: MediaCache,
    private val playhead: Double,
    private val hint: String,
    private val onSelect: Function1<*, *>,
    private val onZoom: Function1<*, *>,
    private val onDrag: Function3<*, *, *, *>,
    private val onDrop: Function3<*, *, *, *>,
    private val onTap: Function0<*>,
    private val onScrub: Function1<*, *>,
    private val onLongPress: Function2<*, *, *>,
    private val onDone: Function0<*>,
    private val modifier: Modifier,
    private val bitmap: ImageBitmap,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) : (Composer, Int) -> Unit {
    /**
     * Captured values go through in stored order, including the Int values changed, changed1 and
     * defaults, then this call's composer and force. Several parameters share a type (two Strings,
     * several Ints), so a reordered constructor call would still compile but shift arguments.
     */
    override fun invoke(composer: Composer, force: Int) {
        recomposeTimeline(view, label, cache, playhead, hint, onSelect, onZoom, onDrag, onDrop, onTap, onScrub,
            onLongPress, onDone, modifier, bitmap, changed, changed1, defaults, composer, force)
    }
}
