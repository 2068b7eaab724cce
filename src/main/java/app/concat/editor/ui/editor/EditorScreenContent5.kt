/*
 * Lays out the preview area as a black surface sized to the project's aspect ratio within the
 * available box, stacking the video preview, an optional slower-preview note, an interactive clip
 * overlay and, while inlineEdit holds a clip id, an inline text editor. The shared inlineEdit
 * state drives the editing flow: starting an edit pauses playback and hides the overlay selection,
 * and finishing one saves the text and clears the state. The surrounding Box node is built by hand
 * in a fixed order: start markers, create or reuse the node, set its properties, emit children,
 * end the node, then close the markers.
 */
package app.concat.editor.ui.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.concat.editor.api.Clip
import app.concat.editor.api.ClipBounds
import app.concat.editor.api.ProjectView
import org.json.JSONObject

/**
 * Holds values taken from the enclosing screen; inlineEdit and menu are shared mutable state that
 * this content both reads and writes.
 */
internal class EditorScreenContent5(
    private val view: ProjectView?,
    private val model: EditorViewModel,
    private val mainTrackId: String,
    private val ui: State<EditorUi>,
    private val inlineEdit: MutableState<String?>,
    private val menu: MutableState<Menu>,
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: BoxWithConstraintsScope,
        composer: Composer,
        changed: Int,
    ) {
        var flags = changed
        if ((flags and 6) == 0) {
            flags = flags or (if (composer.changed(scope)) 4 else 2)
        }
        if ((flags and 19) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-565205370, flags, -1, "app.concat.editor.ui.editor.EditorScreen.<anonymous>.<anonymous>.<anonymous> (EditorScreen.kt:261)")
            }

            val p: ProjectView? = view
            if (p != null) {
                // A non-positive height falls back to 0.5625 instead of dividing by zero; for
                // example, 1920 by 1080 gives about 1.778.
                val aspect: Float = if (p.height > 0) p.width.toFloat() / p.height.toFloat() else 0.5625f
                val maxW: Dp =
                    scope.maxWidth - 24.dp
                val maxH: Dp = scope.maxHeight
                val size: Pair<Dp, Dp> =
                    if (maxW / maxH > aspect) Pair((aspect * maxH.value).dp, maxH) else Pair(maxW, (maxW.value / aspect).dp)
                val width: Dp = size.component1()
                val height: Dp = size.component2()
                val surface: Modifier = Modifier.size(width, height).background(Color.Black)

                // Inline expansion of Box(surface) with top-start alignment
                sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo")
                // Children are placed at the top start, with constraints not passed on as
                // minimums.
                val policy: MeasurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
                val compositeKeyHash: Int = composer.compoundKeyHash
                val localMap = composer.currentCompositionLocalMap
                val materialized: Modifier = composer.materializeModifier(surface)
                val constructor = ComposeUiNode.Constructor
                sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
                // A node can only be emitted through an Applier, so any other applier fails at
                // once.
                if (composer.applier !is Applier<*>) {
                    invalidApplier()
                }
                composer.startReusableNode()
                // On first composition a new layout node is created; on later passes the existing
                // one is reused and only updated.
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                val updater = Updater<ComposeUiNode>(composer)
                updater.set(policy, ComposeUiNode.SetMeasurePolicy)
                updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                // The composite key hash is remembered and pushed to the node only on insert or
                // when it differs from the stored value.
                if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                    composer.updateRememberedValue(compositeKeyHash)
                    composer.apply(compositeKeyHash, setCompositeKeyHash)
                }
                updater.set(materialized, ComposeUiNode.SetModifier)
                sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
                // The Box scope is what gives children access to align inside this surface.
                val box: BoxScope = BoxScopeInstance

                PreviewSurface(model, Modifier.fillMaxSize(), composer, 48)
                composer.startReplaceGroup(1511991551)
                // The note appears at the bottom center only while previewSlower is set; the group
                // keeps the slot structure stable whether or not it is emitted.
                if (ui.value.previewSlower) {
                    SlowerPreviewNote(with(box) { Modifier.align(Alignment.BottomCenter) }, composer, 0)
                }
                composer.endReplaceGroup()

                val position: Double = ui.value.position
                // No clip is shown as selected while a text clip is edited inline
                val overlaySelected: String? = if (inlineEdit.value != null) null else ui.value.selected
                val bounds: Map<String, ClipBounds> = ui.value.bounds

                composer.startReplaceGroup(1512005729)
                val selectChanged = composer.changedInstance(model)
                var onSelect: Any? = composer.rememberedValue()
                if (selectChanged || onSelect === Composer.Empty) {
                    // Works the same way as the timeline's select callback: a non-null id also
                    // resets the menu to Root.
                    onSelect = { id: String? ->
                        model.select(id)
                        if (id != null) {
                            menu.value = Menu.Root
                        }
                    }
                    composer.updateRememberedValue(onSelect)
                }
                composer.endReplaceGroup()

                composer.startReplaceGroup(1512011614)
                val placeChanged = composer.changedInstance(model)
                var onPlace: Any? = composer.rememberedValue()
                if (placeChanged || onPlace === Composer.Empty) {
                    // Unpacks a Placement into the separate scale, offset and rotation arguments
                    // of setTransform.
                    onPlace = { id: String, placement: Placement ->
                        model.setTransform(id, placement.scale, placement.offsetX, placement.offsetY, placement.rotation)
                    }
                    composer.updateRememberedValue(onPlace)
                }
                composer.endReplaceGroup()

                composer.startReplaceGroup(1512015533)
                val editChanged = composer.changedInstance(model)
                var onEditText: Any? = composer.rememberedValue()
                if (editChanged || onEditText === Composer.Empty) {
                    // Pausing first keeps the preview still while typing; setting inlineEdit hides
                    // the overlay selection and shows the editor on the next recomposition.
                    onEditText = { id: String ->
                        model.pause()
                        inlineEdit.value = id
                    }
                    composer.updateRememberedValue(onEditText)
                }
                composer.endReplaceGroup()

                PreviewOverlay(
                    p,
                    position,
                    overlaySelected,
                    mainTrackId,
                    bounds,
                    onSelect as (String?) -> Unit,
                    onPlace as (String, Placement) -> Unit,
                    onEditText as (String) -> Unit,
                    null,
                    composer,
                    0,
                    256
                )

                val editing: String? = inlineEdit.value
                composer.startReplaceGroup(1512022133)
                if (editing != null) {
                    // The editor appears only if the project still contains a clip with the edited
                    // id.
                    val clip: Clip? = p.clip(editing)
                    composer.startReplaceGroup(1512023812)
                    if (clip != null) {
                        composer.startReplaceGroup(-1881751921)
                        // Keyed on both the clip and the model, so a new clip object rebuilds
                        // onDone with that clip's current style values.
                        val doneChanged = composer.changedInstance(clip) or composer.changedInstance(model)
                        var onDone: Any? = composer.rememberedValue()
                        if (doneChanged || onDone === Composer.Empty) {
                            // Saving keeps the clip's existing style: fontSize and color come from
                            // its text object, default to 0.07 and "#ffffff" when missing or when
                            // text is null, and clearing inlineEdit then removes the editor.
                            onDone = { content: String ->
                                val text: JSONObject? = clip.text
                                val id = clip.id
                                val fontSize: Double = text?.optDouble("fontSize", 0.07) ?: 0.07
                                val color: String = text?.optString("color", "#ffffff") ?: "#ffffff"
                                model.saveText(id, content, fontSize, color)
                                inlineEdit.value = null
                            }
                            composer.updateRememberedValue(onDone)
                        }
                        composer.endReplaceGroup()
                        // Gets the same width and height as the surface, so it lines up with the
                        // preview.
                        InlineTextEditor(clip, width, height, onDone as (String) -> Unit, composer, 0)
                    }
                    composer.endReplaceGroup()
                }
                composer.endReplaceGroup()

                // Closes the Box content marker, then ends the node, then closes the
                // ReusableComposeNode, Layout and Box markers in reverse order of opening.
                sourceInformationMarkerEnd(composer)
                composer.endNode()
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
