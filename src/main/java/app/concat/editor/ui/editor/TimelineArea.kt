/*
 * Shows the project timeline when a project view is loaded, then a bottom-aligned panel slot whose
 * content comes from EditorPanelContent. Every callback handed to Timeline is remembered in the
 * composition and rebuilt only when the model or picker launcher instance changes, so Timeline
 * receives the same lambda objects across recompositions. Clip selection resets the shared menu
 * state to Root, and opening transitions or the cover writes the shared panel state. That write
 * both makes PanelSlot visible and decides what it shows.
 */
package app.concat.editor.ui.editor

import android.app.Application
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import app.concat.editor.api.Clip
import app.concat.editor.api.ProjectView
import app.concat.editor.concat

/**
 * Acts as the content of the timeline's BoxWithConstraints, whose maxHeight is the room the
 * panels get; every parameter is a value taken from the enclosing
 * screen and read on each invocation.
 */
@Composable
internal fun BoxWithConstraintsScope.TimelineArea(
    view: ProjectView?,
    path: String,
    application: Application,
    model: EditorViewModel,
    pickVisual: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    coverImage: ImageBitmap?,
    ui: State<EditorUi>,
    menu: MutableState<Menu>,
    panel: MutableState<Panel?>,
    selected: Clip?,
    catalogue: CatalogueViewModel,
    pickCover: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    captions: CaptionsViewModel,
    speech: SpeechViewModel,
    voiceover: VoiceoverViewModel,
    shownPanel: MutableState<Panel?>,
    catalogueAdjust: MutableState<Boolean>,
    catalogueShelf: MutableState<Shelf>,
) {
    // Read before the null check so the panel content gets the preview height even when no
    // project view exists.
    val previewHeight: Dp = maxHeight
    if (view != null) {
        // Reading ui.value here ties this composition to EditorUi changes, so a new
        // position or selection recomposes the timeline.
        val e: EditorUi = ui.value

        // The first composition stores each callback; after that the stored callback is
        // reused unless the model is a different instance, which keeps its identity
        // stable.
        val onSeek = remember(model) { scrubToAction(model) }
        val onSelect = remember(model) {
            // A null id clears the selection and leaves the menu alone, while a real id
            // also returns the menu to Root so the new clip starts at the top-level menu.
            { id: String? ->
                model.select(id)
                if (id != null) {
                    menu.value = Menu.Root
                }
            }
        }
        val onTrim = remember(model) { trimAction(model) }
        val onMove = remember(model) { moveAction(model) }
        // Keyed on the launcher rather than the model, because this callback captures only
        // the launcher.
        val onPickVisual = remember(pickVisual) { addMediaAction(pickVisual) }
        val onOpenTransitions = remember(model) {
            // Selects the given clip id before setting the panel, so the transitions panel
            // opens for that clip.
            { next: String ->
                model.select(next)
                panel.value = Panel.Transitions
            }
        }
        val onMuteTrack = remember(model) { setTrackSoundMutedAction(model) }
        val onOpenCover = remember(model) {
            // Clears the selection first so the cover panel opens with no clip selected.
            {
                model.select(null)
                panel.value = Panel.Cover
            }
        }

        // Named arguments: onMove and onTrim share one function type, so a positional call
        // could swap them. The remembered callbacks have the function types
        // Timeline expects; position and selection come from the same EditorUi snapshot
        // read above.
        Timeline(
            view = view,
            projectPath = path,
            media = application.concat.media,
            position = e.position,
            selected = e.selected,
            onScrub = onSeek,
            onSelect = onSelect,
            onMove = onMove,
            onTrim = onTrim,
            onAddMedia = onPickVisual,
            onTransition = onOpenTransitions,
            onMuteTrack = onMuteTrack,
            onCover = onOpenCover,
            modifier = Modifier.testTag("timeline"),
            coverBitmap = coverImage,
        )
    }

    // The slot is shown whenever panel holds a value. Its content is a remembered
    // composable lambda, so the EditorPanelContent call is kept across recompositions
    // and receives both panel and shownPanel.
    PanelSlot(panel.value != null, Modifier.align(Alignment.BottomCenter)) {
        EditorPanelContent(
            room = previewHeight,
            clip = selected,
            model = model,
            catalogue = catalogue,
            view = view,
            launcher = pickCover,
            application = application,
            captionsModel = captions,
            speech = speech,
            voiceover = voiceover,
            panel = panel,
            shownPanel = shownPanel,
            catalogueAdjust = catalogueAdjust,
            catalogueShelf = catalogueShelf,
            ui = ui,
        )
    }
}

/** Slides [content] up over the timeline while [visible], and back down when it goes. */
@Composable
internal fun PanelSlot(visible: Boolean, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    AnimatedVisibility(
        visible,
        modifier,
        enter = slideInVertically { it } + fadeIn(),
        exit = slideOutVertically { it } + fadeOut(),
    ) { content() }
}
