/*
 * The editor for one opened project: a top bar (save and close, export), the preview at the
 * project's aspect with its overlay, the transport bar, the timeline with the panel slot over it,
 * and the tool rail. The view models are made for this project and this opening (generation).
 * Closing releases the preview and saves and closes the project before onBack runs; the project
 * is also saved whenever the screen stops. Full screen leaves only the preview and the transport.
 */
package app.concat.editor.ui.editor

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.concat.editor.R
import app.concat.editor.api.Clip
import app.concat.editor.api.ClipKind
import app.concat.editor.ui.components.AccentButton
import app.concat.editor.ui.components.IconAction
import app.concat.editor.ui.components.ToolButton
import app.concat.editor.ui.icons.ConcatIcons
import app.concat.editor.ui.shortTimecode
import app.concat.editor.ui.theme.ConcatColors
import app.concat.editor.ui.theme.ConcatType
import app.concat.editor.ui.theme.Dimens
import app.concat.editor.ui.theme.Radii
import app.concat.editor.ui.theme.Spacing

/**
 * Edits the project at [projectPath]. [generation] tells openings apart, so each opening gets
 * fresh view models; [startToolName] names the panel to open first ("captions", "speech", …).
 */
@Composable
fun EditorScreen(
    projectPath: String,
    generation: Int,
    onBack: () -> Unit,
    startToolName: String? = null,
) {
    // The application context, not the activity, is handed to the view model initializers, so the
    // models can outlive a rotation without holding the activity.
    val application = LocalContext.current.applicationContext as Application
    // Worked example: path "/p/a" at generation 2 gives "/p/a#2". Reopening it as generation 3
    // gives a new key, so viewModel() builds fresh models instead of returning the stored ones,
    // and every remember(opening) below starts over.
    val opening = "$projectPath#$generation"
    // The factory runs only when no model is stored under this key in the current owner; otherwise
    // the existing instance comes back and the initializer is skipped.
    val model: EditorViewModel = viewModel(
        key = "editor:$opening",
        factory = viewModelFactory { initializer { EditorViewModel(application, projectPath) } },
    )
    val captions: CaptionsViewModel = viewModel(
        key = "captions:$opening",
        factory = viewModelFactory { initializer { CaptionsViewModel(application, projectPath) } },
    )
    val speech: SpeechViewModel = viewModel(
        key = "speech:$opening",
        factory = viewModelFactory { initializer { SpeechViewModel(application, projectPath) } },
    )
    // These two use the default key, so they are not tied to the opening and are shared across
    // generations within the same owner.
    val catalogue: CatalogueViewModel = viewModel()
    val voiceover: VoiceoverViewModel = viewModel()
    // Kept as a State rather than delegated, because PreviewArea and TimelineArea take the State
    // itself. collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED.
    val ui = model.ui.collectAsStateWithLifecycle()
    val view = ui.value.view
    // Null both when no view is loaded yet and when the selected id finds no clip in the view.
    val selected = view?.clip(ui.value.selected)
    // getOrNull makes an out-of-range index give an empty id rather than throw, and a missing view
    // gives the same.
    val mainTrackId = view?.tracks?.getOrNull(mainTrackIndex(view))?.id.orEmpty()

    // The open panel; the tool named at the start opens its panel.
    val panel = remember(opening) {
        // A null startToolName never equals a panel name, so it opens nothing; "captions" or
        // "CAPTIONS" opens Panel.Captions.
        mutableStateOf(Panel.entries.firstOrNull { it.name.equals(startToolName, ignoreCase = true) })
    }
    // The panel drawn in the slot: it keeps the last one while the slot slides away.
    val shownPanel = remember(opening) { mutableStateOf(panel.value) }
    // Runs on each recomposition. While a panel is open, shownPanel follows it; after panel
    // becomes null, shownPanel keeps its last value, so the slot still has content to draw while
    // it closes.
    panel.value?.let { shownPanel.value = it }
    // These states are keyed by the opening, so a new generation resets the menu to Root, clears
    // inline editing and the catalogue tab, and leaves full screen and export off.
    val menu = remember(opening) { mutableStateOf(Menu.Root) }
    val inlineEdit = remember(opening) { mutableStateOf<String?>(null) }
    val catalogueAdjust = remember(opening) { mutableStateOf(false) }
    val catalogueShelf = remember(opening) { mutableStateOf(Shelf.Effects) }
    var fullScreen by remember(opening) { mutableStateOf(false) }
    var exporting by remember(opening) { mutableStateOf(false) }

    // An empty list means the picker was cancelled, so nothing is imported.
    val pickVisual = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isNotEmpty()) model.import_(uris, audio = false)
    }
    // A separate launcher from pickVisual, so its results go to importOverlay rather than to
    // import_.
    val pickOverlay = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isNotEmpty()) model.importOverlay(uris)
    }
    val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) model.import_(uris, audio = true)
    }
    // The single-pick contracts deliver the chosen Uri, or null when cancelled, straight to the
    // model method.
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia(), model::setCoverPicture)
    val pickReplacement = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia(), model::replace)
    // Sound replacement goes through the document picker and picture replacement through the photo
    // picker, but both results reach the same model::replace.
    val pickReplacementSound = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), model::replace)

    // onBack is not called here; it is handed to model.close, so leaving the screen follows
    // whatever the model does first.
    val close = { model.close(onBack) }
    // Back leaves full screen, then closes the open panel, then saves and closes the project.
    BackHandler {
        // Order matters. Worked example: in full screen with a panel open, the first back leaves
        // full screen, the second closes the panel and the third closes the project.
        when {
            fullScreen -> fullScreen = false
            panel.value != null -> panel.value = null
            else -> close()
        }
    }
    // Saves whenever the screen stops, for example when the app goes to the background.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on lifecycle and model, so a new opening re-registers the observer against the new
    // model and ON_STOP saves the project that is actually shown.
    DisposableEffect(lifecycle, model) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) model.save()
        }
        lifecycle.addObserver(observer)
        // DisposableEffect needs a disposal result as its last expression; here it is built from
        // the same lifecycle and observer that were just registered.
        LifecycleObserverDisposable(lifecycle, observer)
    }
    val message = ui.value.message
    // Keyed on the message, so a new message cancels the earlier run of this effect and starts a
    // new one; a null message starts nothing.
    LaunchedEffect(message) {
        if (message != null) dismissMessageAfterDelay(model)
    }

    // Bundles the launchers and panel state into callbacks, so tools() can build the rail without
    // touching them. It is rebuilt on each recomposition, so it captures the current selected clip
    // and mainTrackId.
    val actions = ToolActions(
        openPanel = { panel.value = it },
        setMenu = { menu.value = it },
        deselect = { model.select(null) },
        addMedia = addMediaAction(pickVisual),
        addOverlay = AddMediaAction(pickOverlay),
        addAudio = { pickAudio.launch(arrayOf("audio/*")) },
        // Text is changed in its panel; a sound is replaced from the files, a picture from the photos.
        replace = { defaultToText ->
            when {
                // tools() passes true from a text clip's edit tool and false from the replace
                // tool, so replace on any other clip kind reaches the pickers below.
                defaultToText -> panel.value = Panel.TextEdit
                // The document picker is limited to audio MIME types for sound clips.
                selected?.kind == ClipKind.Audio -> pickReplacementSound.launch(arrayOf("audio/*"))
                else -> pickReplacement.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
                )
            }
        },
        reversing = ui.value.reversing,
        view = view,
        selectMain = { model.selectAtPlayhead(mainTrackId) },
        split = model::split,
        catalogue = { shelf, adjust ->
            catalogueShelf.value = shelf
            catalogueAdjust.value = adjust
            panel.value = when (shelf) {
                // An exhaustive when over the Shelf enum, so a new shelf entry will not compile
                // until it is mapped to a panel here.
                Shelf.Effects -> Panel.Effects
                Shelf.Filters -> Panel.Filters
                Shelf.Transitions -> Panel.Transitions
            }
        },
        model = model,
    )

    // systemBarsPadding keeps the editor clear of the status and navigation bars.
    Column(Modifier.fillMaxSize().background(ConcatColors.page).systemBarsPadding()) {
        if (!fullScreen) {
            Row(
                Modifier.fillMaxWidth().height(Dimens.topBar).padding(horizontal = Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The close icon uses the same close path as the last step of back.
                IconAction(ConcatIcons.close, stringResource(R.string.phoneEditor_saveAndClose), close)
                Text(
                    view?.name.orEmpty(),
                    Modifier.weight(1f).padding(horizontal = Spacing.sm),
                    color = ConcatColors.fg,
                    style = ConcatType.heading,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                AccentButton(
                    stringResource(R.string.common_export),
                    {
                        // Pausing first stops preview playback while the export sheet is open.
                        model.pause()
                        exporting = true
                    },
                    height = 32.dp,
                )
            }
        }
        // In full screen the preview takes all height left beside the transport. Otherwise it gets
        // PREVIEW_SHARE and the timeline box gets 1 minus that, so the two weights sum to 1 after
        // the fixed-height bars are measured.
        BoxWithConstraints(
            Modifier.fillMaxWidth().weight(if (fullScreen) 1f else Dimens.PREVIEW_SHARE),
            contentAlignment = Alignment.Center,
        ) {
            // Drawn first, so the message below, added later in the same box, sits on top of the
            // preview.
            PreviewArea(view, model, mainTrackId, ui, inlineEdit, menu)
            // A message shows over the preview until it is tapped or its time is up.
            if (message != null) {
                // Tapping the message dismisses it at once instead of waiting for the delayed
                // dismissal.
                Text(
                    message,
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(Spacing.md)
                        .clip(RoundedCornerShape(Radii.md))
                        .background(ConcatColors.raised)
                        .clickable(onClick = model::dismissMessage)
                        .padding(horizontal = Spacing.md, vertical = Spacing.sm),
                    color = ConcatColors.fg,
                    style = ConcatType.body,
                )
            }
        }
        // Without a view, the keyframe check falls back to 30 fps and the duration shows as zero.
        TransportBar(
            position = ui.value.position,
            duration = view?.duration ?: 0.0,
            playing = ui.value.playing,
            canUndo = view?.canUndo == true,
            canRedo = view?.canRedo == true,
            keyframe = keyframeAtPlayhead(selected, ui.value.position, view?.fps ?: 30.0),
            fullScreen = fullScreen,
            onTogglePlay = TogglePlayAction(model),
            onUndo = UndoAction(model),
            onRedo = redoAction(model),
            onToggleKeyframe = toggleKeyframeAction(model),
            onToggleFullScreen = { fullScreen = !fullScreen },
        )
        if (!fullScreen) {
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f - Dimens.PREVIEW_SHARE)) {
                // remember(cover) converts the bitmap once for each new cover, not on every
                // recomposition.
                val cover = ui.value.cover
                TimelineArea(
                    view, projectPath, application, model, pickVisual,
                    remember(cover) { cover?.asImageBitmap() },
                    ui, menu, panel, selected, catalogue, pickCover, captions, speech, voiceover,
                    shownPanel, catalogueAdjust, catalogueShelf,
                )
            }
            // The rail is rebuilt from the current menu level, selected clip and open panel on
            // each recomposition.
            ToolRail(tools(menu.value, selected, panel.value, actions))
        }
    }
    if (exporting) {
        // The sheet's callback clears exporting, which removes the sheet from composition.
        ExportSheet(model) { exporting = false }
    }
}

/**
 * Whether [clip] has a keyframe at [position], within half a frame at [fps]; null when no clip
 * that can carry keyframes is selected.
 */
private fun keyframeAtPlayhead(clip: Clip?, position: Double, fps: Double): Boolean? {
    // A clip of zero or negative length would divide by zero below, so it hides the toggle, as a
    // clip that is not placeable does.
    if (clip == null || !clip.placeable || clip.duration <= 0) return null
    // Worked example: a clip starting at 2.0 s and lasting 4.0 s with the playhead at 3.0 s gives
    // 0.25. A playhead before or after the clip clamps to 0 or 1.
    val local = ((position - clip.start) / clip.duration).coerceIn(0.0, 1.0)
    // The tolerance is half a frame as a fraction of the clip. At 30 fps and 4 s it is 0.5 / 120 ≈
    // 0.0042, which is 1/60 s out of 4 s.
    return clip.keyedAt(local, 0.5 / (fps * clip.duration))
}

/**
 * The bar under the preview: the playhead and the project's length, play or pause, undo and redo,
 * the keyframe toggle ([keyframe] is null when no clip is selected, else whether one sits at the
 * playhead) and full screen on or off.
 */
@Composable
internal fun TransportBar(
    position: Double,
    duration: Double,
    playing: Boolean,
    canUndo: Boolean,
    canRedo: Boolean,
    keyframe: Boolean?,
    fullScreen: Boolean,
    onTogglePlay: () -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onToggleKeyframe: () -> Unit,
    onToggleFullScreen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier.fillMaxWidth().height(Dimens.transport).padding(horizontal = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "${shortTimecode(position)} / ${shortTimecode(duration)}",
            color = ConcatColors.fgMuted,
            style = ConcatType.timecode,
        )
        // While playing, the slot icon shows with the pause label; otherwise the chevron shows
        // with the play label.
        IconAction(
            if (playing) ConcatIcons.slot else ConcatIcons.chevronRight,
            stringResource(if (playing) R.string.previewPane_pause else R.string.previewPane_play),
            onTogglePlay,
        )
        // weight(1f) gives this row the width left after the timecode and play button. End
        // arrangement pushes its buttons right, and the scroll keeps them reachable when they
        // don't fit.
        Row(
            Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.End,
        ) {
            IconAction(ConcatIcons.arrowBack, stringResource(R.string.studio_undo), onUndo, enabled = canUndo)
            IconAction(ConcatIcons.chevronRight, stringResource(R.string.studio_redo), onRedo, enabled = canRedo)
            // A null keyframe hides the button. When a keyframe sits at the playhead, the icon
            // takes the accent color.
            if (keyframe != null) {
                IconAction(
                    ConcatIcons.sparkle, stringResource(R.string.phoneEditor_keyframe), onToggleKeyframe,
                    color = if (keyframe) ConcatColors.accent else ConcatColors.fg,
                )
            }
            // Both modes use the same icon; only the spoken label changes with fullScreen.
            IconAction(
                ConcatIcons.slot,
                stringResource(if (fullScreen) R.string.phoneEditor_leaveFullScreen else R.string.phoneEditor_fullScreen),
                onToggleFullScreen,
            )
        }
    }
}

/** The strip of tools under the timeline. */
@Composable
internal fun ToolRail(tools: List<Tool>, modifier: Modifier = Modifier) {
    // Scrolls horizontally because a selected clip can bring many tools, more than fit across the
    // screen.
    Row(modifier.fillMaxWidth().height(Dimens.toolbar).horizontalScroll(rememberScrollState())) {
        for (tool in tools) {
            ToolButton(tool.icon, tool.label, tool.onClick, selected = tool.active, enabled = tool.enabled)
        }
    }
}

/**
 * The rail's tools: the selected [clip]'s, or the project's at the [menu] level. A tool that opens
 * a panel shows active while that panel is [open].
 */
@Composable
internal fun tools(menu: Menu, clip: Clip?, open: Panel?, actions: ToolActions): List<Tool> {
    val model = actions.model
    // Local helpers: panel builds a tool that shows active only while its target panel is open,
    // and action builds one that never shows active.
    @Composable
    fun panel(icon: ImageVector, label: Int, target: Panel) =
        Tool(icon, stringResource(label), active = open == target, onClick = { actions.openPanel(target) })
    @Composable
    fun action(icon: ImageVector, label: Int, onClick: () -> Unit) =
        Tool(icon, stringResource(label), onClick = onClick)

    // A selected clip takes precedence, so the menu level is ignored until the clip is deselected.
    if (clip != null) {
        val kind = clip.kind
        val picture = kind == ClipKind.Video || kind == ClipKind.Image
        // Only the clip whose id is first in the reversing pair shows the cancel tool; other video
        // clips still offer reverse.
        val reversing = actions.reversing?.first == clip.id
        // listOfNotNull drops the null entries, so tools that don't fit the clip's kind are left
        // out rather than shown disabled. A transition clip, for example, gets neither Effects nor
        // Fade.
        return listOfNotNull(
            action(ConcatIcons.arrowBack, R.string.phoneCommon_back, actions.deselect),
            if (kind == ClipKind.Text) action(ConcatIcons.edit, R.string.titleBar_edit) { actions.replace(true) } else null,
            action(ConcatIcons.transition, R.string.phoneEditor_split, actions.split),
            if (kind.hasSound) panel(ConcatIcons.chevronRight, R.string.common_speed, Panel.Speed) else null,
            if (kind.hasSound) panel(ConcatIcons.volume, R.string.phoneCommon_volume, Panel.Volume) else null,
            if (clip.placeable) panel(ConcatIcons.sparkle, R.string.phoneClipLook_animation, Panel.Animation) else null,
            if (kind != ClipKind.Transition) panel(ConcatIcons.sparkle, R.string.common_effects, Panel.Effects) else null,
            if (picture) panel(ConcatIcons.filter, R.string.mediaPane_filters, Panel.Filters) else null,
            if (picture) panel(ConcatIcons.slot, R.string.clipInspector_crop, Panel.Crop) else null,
            if (picture) panel(ConcatIcons.shapes, R.string.mask_title, Panel.Mask) else null,
            if (clip.placeable) panel(ConcatIcons.eyeOff, R.string.common_opacity, Panel.Opacity) else null,
            if (kind != ClipKind.Transition) panel(ConcatIcons.waveform, R.string.motion_fade, Panel.Fade) else null,
            if (clip.placeable) action(ConcatIcons.rotate, R.string.motion_flip, model::flip) else null,
            if (clip.placeable) action(ConcatIcons.rotate, R.string.phoneCommon_reset, model::resetTransform) else null,
            if (picture || kind == ClipKind.Audio) action(ConcatIcons.image, R.string.export_replace) { actions.replace(false) } else null,
            if (kind == ClipKind.Video) {
                if (reversing) {
                    // Shown active while the reversal runs; tapping it cancels the reversal
                    // instead of starting another.
                    Tool(ConcatIcons.arrowBack, stringResource(R.string.phoneEditor_reversing), active = true, onClick = model::cancelReverse)
                } else {
                    action(ConcatIcons.arrowBack, R.string.common_reverse, model::reverse)
                }
            } else null,
            if (kind == ClipKind.Video) action(ConcatIcons.image, R.string.timelinePane_freeze, model::freeze) else null,
            if (picture) action(ConcatIcons.slot, R.string.phoneTemplates_slot, model::toggleSlot) else null,
            action(ConcatIcons.copy, R.string.studio_duplicate, model::duplicate),
            action(ConcatIcons.trash, R.string.common_delete, model::delete),
        )
    }
    // Without a selection, the menu level picks the tool set. Root switches to Audio or Text
    // through setMenu, and each of those starts with a back tool to Root.
    return when (menu) {
        Menu.Root -> listOf(
            action(ConcatIcons.edit, R.string.titleBar_edit, actions.selectMain),
            action(ConcatIcons.film, R.string.common_media, actions.addMedia),
            action(ConcatIcons.music, R.string.common_audio) { actions.setMenu(Menu.Audio) },
            action(ConcatIcons.textMark, R.string.common_text) { actions.setMenu(Menu.Text) },
            action(ConcatIcons.image, R.string.phoneEditor_overlay, actions.addOverlay),
            panel(ConcatIcons.shapes, R.string.mediaPane_stickers, Panel.Stickers),
            panel(ConcatIcons.transition, R.string.mediaPane_transitions, Panel.Transitions),
            panel(ConcatIcons.rows, R.string.phoneEditor_aspect, Panel.Aspect),
            panel(ConcatIcons.slot, R.string.clipInspector_background, Panel.Background),
        )
        Menu.Audio -> listOf(
            action(ConcatIcons.arrowBack, R.string.phoneCommon_back) { actions.setMenu(Menu.Root) },
            action(ConcatIcons.music, R.string.sounds_sounds, actions.addAudio),
            panel(ConcatIcons.volume, R.string.voiceover_title, Panel.Voiceover),
            panel(ConcatIcons.waveform, R.string.speech_textToSpeech, Panel.Speech),
        )
        Menu.Text -> listOf(
            action(ConcatIcons.arrowBack, R.string.phoneCommon_back) { actions.setMenu(Menu.Root) },
            panel(ConcatIcons.textMark, R.string.phonePanels_addText, Panel.TextNew),
            panel(ConcatIcons.rows, R.string.mediaPane_autoCaptions, Panel.Captions),
        )
    }
}
