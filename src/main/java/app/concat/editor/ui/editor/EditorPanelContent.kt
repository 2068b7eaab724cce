/*
 * Shows one editor panel at a time, in a full-width box whose height is capped at the given room.
 * The shownPanel state picks which panel is drawn, and each panel's callbacks are routed to
 * EditorViewModel setters. Closing writes null to panel, a separate state from the shownPanel
 * being read here. Most clip panels need a selected clip and draw nothing without one.
 */
package app.concat.editor.ui.editor

import android.app.Application
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import app.concat.editor.R
import app.concat.editor.api.Clip
import app.concat.editor.api.ProjectView
import app.concat.editor.api.ShapeCard

/**
 * The caller owns every state passed in; this function only reads shownPanel and ui, and writes
 * panel, catalogueAdjust and catalogueShelf.
 */
@Composable
internal fun EditorPanelContent(
    room: Dp,
    clip: Clip?,
    model: EditorViewModel,
    catalogue: CatalogueViewModel,
    view: ProjectView?,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    application: Application,
    captionsModel: CaptionsViewModel,
    speech: SpeechViewModel,
    voiceover: VoiceoverViewModel,
    panel: MutableState<Panel?>,
    shownPanel: MutableState<Panel?>,
    catalogueAdjust: MutableState<Boolean>,
    catalogueShelf: MutableState<Shelf>,
    ui: State<EditorUi>,
) {
    // The panel grows with its content but never beyond the room.
    Box(
	Modifier
	    .fillMaxWidth()
	    .heightIn(max = room)
	    
    ) {
	// Closing any panel clears the open panel.
	val close: () -> Unit = { panel.value = null }
	// The full catalogue sheet, opened from a package panel's "All".
	val catalogueOpen = remember { mutableStateOf(false) }
	if (catalogueOpen.value) CatalogueSheet(catalogueShelf, catalogueAdjust, catalogue, model) { catalogueOpen.value = false }
	// Because the branch is chosen from shownPanel, setting panel to null does not by itself
	// change what this box draws.
	when (shownPanel.value) {
	    // No panel leaves the box empty, so it takes no height.
	    null -> Unit

	    Panel.Speed -> clip?.let { SpeedPanel(it, model::setSpeed, close) }
	    Panel.Volume -> clip?.let { VolumePanel(it, model::setVolume, model::toggleMute, close) }
	    Panel.Opacity -> clip?.let { OpacityPanel(it, model::setOpacity, close) }
	    Panel.Fade -> clip?.let { FadePanel(it, model::setFades, close) }
	    // Crop, mask and animation all go through setLook, told apart only by the string resource
	    // passed as the first argument.
	    Panel.Crop -> clip?.let {
		CropPanel(it, { patch -> model.setLook(R.string.clipInspector_crop, patch)
		}, close) }
	    Panel.Mask -> clip?.let { MaskPanel(it, { patch -> model.setLook(R.string.mask_title, patch) }, close) }
	    Panel.Animation -> clip?.let { AnimationPanel(it, { patch -> model.setLook(R.string.phoneClipLook_animation, patch) }, close) }

	    // A null clip and a null id mark the text as new rather than an edit of an existing clip.
	    Panel.TextNew -> TextPanel(null, { content, size, color, weight -> model.saveText(null, content, size, color, weight) }, close)
	    Panel.TextEdit -> clip?.let {
		// True only when the clip's track is found in the view and has captions; a missing view or
		// track gives false.
		val styled = view?.tracks?.firstOrNull { track -> track.id == it.trackId }?.captions != null
		TextPanel(it, { content, size, color, weight -> model.saveText(it.id, content, size, color, weight) }, close, caption = styled)
	    }

	    // The third argument clears the adjust flag and selects the matching shelf, so each shelf
	    // opens in its non-adjusting state.
	    // It also opens the catalogue sheet.
	    Panel.Effects -> PackagePanel(Shelf.Effects, catalogue, model, { catalogueAdjust.value = false; catalogueShelf.value = Shelf.Effects; catalogueOpen.value = true }, close)
	    Panel.Filters -> PackagePanel(Shelf.Filters, catalogue, model, { catalogueAdjust.value = false; catalogueShelf.value = Shelf.Filters; catalogueOpen.value = true }, close)
	    Panel.Transitions -> PackagePanel(Shelf.Transitions, catalogue, model, { catalogueAdjust.value = false; catalogueShelf.value = Shelf.Transitions; catalogueOpen.value = true }, close)
	    // Needs a loaded project view; the chosen aspect is passed on as a width and height pair.
	    Panel.Aspect -> view?.let { AspectPanel(it, { choice -> model.setAspect(choice.width, choice.height) }, close) }
	    Panel.Background -> BackgroundPanel(model::setBackground, close)
	    Panel.Cover -> {
		CoverPanel(
		    currentCover = ui.value.cover,
		    hasCover = view?.cover != null,
		    onUseFrame = model::setCoverFrame,
		    onPickImage = { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
		    onRemove = model::resetCover,
		    onClose = close,
		)
	    }
	    Panel.Stickers -> StickersPanel(
		cards = ui.value.stickers,
		onPick = { card: ShapeCard -> model.addSticker(card, stickerName(application, card)) },
		onClose = close,
	    )
	    // The clip id may be null here, since captions do not require a selected clip.
	    Panel.Captions -> CaptionsSheet(captionsModel, model, clip?.id, close)
	    Panel.Speech -> SpeechSheet(speech, model, close)
	    Panel.Voiceover -> VoiceoverSheet(voiceover, model, close)
	}
    }
}
