/*
 * Shows the project timeline when a project view is loaded, then a bottom-aligned panel slot whose
 * content comes from Content13Lambda9. Every callback handed to Timeline is remembered in the
 * composition and rebuilt only when the model or picker launcher instance changes, so Timeline
 * receives the same lambda objects across recompositions. Clip selection resets the shared menu
 * state to Root, and opening transitions or the cover writes the shared panel state. That write
 * both makes PanelSlot visible and decides what it shows. Each startReplaceGroup needs its
 * matching endReplaceGroup on every path, or the composition's slot layout goes out of step.
 */
package app.concat.editor.ui.editor

import android.app.Application
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import app.concat.editor.api.Clip
import app.concat.editor.api.ProjectView
import app.concat.editor.concat
import app.concat.editor.media.MediaCache

/**
 * Acts as the content lambda of a BoxWithConstraints, receiving the constraints scope, the
 * composer and a change bitmask; every constructor field is a value taken from the enclosing
 * screen and read on each invocation.
 */
internal class EditorScreenContent13(
    private val view: ProjectView?,
    private val path: String,
    private val application: Application,
    private val model: EditorViewModel,
    private val pickVisual: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    private val coverImage: ImageBitmap?,
    private val ui: State<EditorUi>,
    private val menu: MutableState<Menu>,
    private val panel: MutableState<Panel?>,
    private val selected: Clip?,
    private val catalogue: CatalogueViewModel,
    private val pickCover: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val captions: CaptionsViewModel,
    private val speech: SpeechViewModel,
    private val voiceover: VoiceoverViewModel,
    private val shownPanel: MutableState<Panel?>,
    private val catalogueAdjust: MutableState<Boolean>,
    private val catalogueShelf: MutableState<Shelf>,
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: BoxWithConstraintsScope,
        composer: Composer,
        changed: Int
    ) {
        var flags = changed
        // Zero in the scope's bits means the caller did not say whether the scope changed, so the
        // composer is asked: 4 marks it changed, 2 unchanged.
        if ((flags and 6) == 0) {
            flags = flags or (if (composer.changed(scope))
                4
            else
                2)
        }
        // The body is skipped only when the masked bits read as unchanged and the composer allows
        // skipping; otherwise everything below recomposes.
        if ((flags and 19) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace events are emitted only while a system trace is being recorded, and the end
            // event below mirrors this start.
            if (isTraceInProgress()) {
                traceEventStart(-1284149493, flags, -1, "app.concat.editor.ui.editor.EditorScreen.<anonymous>.<anonymous>.<anonymous> (EditorScreen.kt:323)")
            }

            // Read before the null check so the panel content gets the preview height even when no
            // project view exists.
            val previewHeight: Dp = scope.maxHeight
            // Wraps the optional timeline so the group structure is the same whether or not the
            // view is null; the matching end runs after the if block in both cases.
            composer.startReplaceGroup(-1429456830)
            val p: ProjectView? = view
            if (p != null) {
                val cache: MediaCache = application.concat.media
                // Reading ui.value here ties this composition to EditorUi changes, so a new
                // position or selection recomposes the timeline.
                val e: EditorUi = ui.value

                // Composer.Empty marks the first composition; after that the stored callback is
                // reused unless the model is a different instance, which keeps its identity
                // stable.
                composer.startReplaceGroup(-1429446945)
                val seekChanged = composer.changedInstance(model)
                var onSeek: Any? = composer.rememberedValue()
                if (seekChanged || onSeek === Composer.Empty) {
                    onSeek = model::seek
                    composer.updateRememberedValue(onSeek)
                }
                composer.endReplaceGroup()

                composer.startReplaceGroup(-1429445054)
                val selectChanged = composer.changedInstance(model)
                var onSelect: Any? = composer.rememberedValue()
                if (selectChanged || onSelect === Composer.Empty) {
                    // A null id clears the selection and leaves the menu alone, while a real id
                    // also returns the menu to Root so the new clip starts at the top-level menu.
                    onSelect = { id: String? ->
                        model.select(id)
                        if (id != null) {
                            menu.value = Menu.Root
                        }
                    }
                    composer.updateRememberedValue(onSelect)
                }
                composer.endReplaceGroup()

                composer.startReplaceGroup(-1429439300)
                val trimChanged = composer.changedInstance(model)
                var onTrim: Any? = composer.rememberedValue()
                if (trimChanged || onTrim === Composer.Empty) {
                    onTrim = model::trimClip
                    composer.updateRememberedValue(onTrim)
                }
                composer.endReplaceGroup()

                composer.startReplaceGroup(-1429437700)
                val moveChanged = composer.changedInstance(model)
                var onMove: Any? = composer.rememberedValue()
                if (moveChanged || onMove === Composer.Empty) {
                    onMove = model::moveClip
                    composer.updateRememberedValue(onMove)
                }
                composer.endReplaceGroup()

                composer.startReplaceGroup(-1429435973)
                // Keyed on the launcher rather than the model, because this callback captures only
                // the launcher.
                val pickChanged = composer.changedInstance(pickVisual)
                var onPickVisual: Any? = composer.rememberedValue()
                if (pickChanged || onPickVisual === Composer.Empty) {
                    onPickVisual = pickVisual::launchVisualPicker
                    composer.updateRememberedValue(onPickVisual)
                }
                composer.endReplaceGroup()

                composer.startReplaceGroup(-1429434075)
                val transitionsChanged = composer.changedInstance(model)
                var onOpenTransitions: Any? = composer.rememberedValue()
                if (transitionsChanged || onOpenTransitions === Composer.Empty) {
                    // Selects the given clip id before setting the panel, so the transitions panel
                    // opens for that clip.
                    onOpenTransitions = { next: String ->
                        model.select(next)
                        panel.value = Panel.Transitions
                    }
                    composer.updateRememberedValue(onOpenTransitions)
                }
                composer.endReplaceGroup()

                composer.startReplaceGroup(-1429428054)
                val attachChanged = composer.changedInstance(model)
                var onAttachTransition: Any? = composer.rememberedValue()
                if (attachChanged || onAttachTransition === Composer.Empty) {
                    onAttachTransition = model::attachTransition
                    composer.updateRememberedValue(onAttachTransition)
                }
                composer.endReplaceGroup()

                composer.startReplaceGroup(-1429425865)
                val coverChanged = composer.changedInstance(model)
                var onOpenCover: Any? = composer.rememberedValue()
                if (coverChanged || onOpenCover === Composer.Empty) {
                    // Clears the selection first so the cover panel opens with no clip selected.
                    onOpenCover = {
                        model.select(null)
                        panel.value = Panel.Cover
                    }
                    composer.updateRememberedValue(onOpenCover)
                }
                composer.endReplaceGroup()

                // The remembered callbacks are stored as Any? and cast back to the function types
                // Timeline expects; position and selection come from the same EditorUi snapshot
                // read above.
                Timeline(
                    p,
                    path,
                    cache,
                    e.position,
                    e.selected,
                    onSeek as Function1<Any?, Unit>,
                    onSelect as (String?) -> Unit,
                    onTrim as Function3<Any?, Any?, Any?, Unit>,
                    onMove as Function3<Any?, Any?, Any?, Unit>,
                    onPickVisual as () -> Unit,
                    onOpenTransitions as (String) -> Unit,
                    onAttachTransition as Function2<Any?, Any?, Unit>,
                    onOpenCover as () -> Unit,
                    null,
                    coverImage,
                    composer,
                    0,
                    0,
                    8192,
                )
            }

            // Closes the group opened before the null check, on both the null and non-null paths.
            composer.endReplaceGroup()

            // The slot is shown whenever panel holds a value. Its content is a remembered
            // composable lambda, so the Content13Lambda9 instance is kept across recompositions
            // and receives both panel and shownPanel.
            PanelSlot(
                panel.value != null,
                with(scope) { Modifier.align(Alignment.BottomCenter) },
                rememberComposableLambda(
                    -1266195082,
                    true,
                    Content13Lambda9(
                        previewHeight = previewHeight,
                        selected = selected,
                        model = model,
                        catalogue = catalogue,
                        view = view,
                        pickCover = pickCover,
                        application = application,
                        captions = captions,
                        speech = speech,
                        voiceover = voiceover,
                        panel = panel,
                        shownPanel = shownPanel,
                        catalogueAdjust = catalogueAdjust,
                        catalogueShelf = catalogueShelf,
                        ui = ui,
                    ),
                    composer,
                    54
                ),
                composer,
                384,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
