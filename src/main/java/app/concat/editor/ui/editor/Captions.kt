/*
 * Builds the auto-captions sheet and the tables behind its choices. The sheet reads the caption
 * view model's state, the editor's state and the model store's state, and shows one of three
 * sections (setup, hearing, review) according to the step. Each pick the user makes calls straight
 * back into the caption view model. On opening, effects refresh the model store and choose a
 * default clip and a default downloaded model. The style cards decode their image files once, loop
 * their frames with an Animatable while selected, and turn its progress into scale, drop and
 * opacity through the easing helpers at the end.
 */
package app.concat.editor.ui.editor

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.concat.editor.R
import app.concat.editor.api.CaptionStyleCard
import app.concat.editor.ui.components.ToolPanel
import app.concat.editor.ui.theme.ConcatColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The caption line-split choices; "style" passes no layout, so the active
 *  style's own settings decide the lines. */
val CAPTION_LAYOUTS =
  listOf(
    "style" to R.string.captions_asTheStyle,
    "short" to R.string.captions_splitShort,
    "twoLines" to R.string.captions_splitTwoLines,
    "oneWord" to R.string.captions_splitOneWord,
  )

/** The speech-language choices; null leaves the language to the model. */
val CAPTION_LANGUAGES =
  listOf(
    null to R.string.common_auto,
    "en" to R.string.phoneCaptions_english,
    "es" to R.string.speech_spanish,
    "fr" to R.string.speech_french,
    "de" to R.string.phoneCaptions_german,
    "pt" to R.string.speech_portuguese,
    "it" to R.string.speech_italian,
    "nl" to R.string.phoneCaptions_dutch,
    "ar" to R.string.phoneCaptions_arabic,
    "hi" to R.string.speech_hindi,
    "ur" to R.string.phoneCaptions_urdu,
    "tr" to R.string.phoneCaptions_turkish,
    "ru" to R.string.phoneCaptions_russian,
    "ja" to R.string.speech_japanese,
    "ko" to R.string.phoneCaptions_korean,
    "zh" to R.string.speech_chinese,
  )

/** A caption card's `nameKey` resolves to one of these strings; cards with
 *  other keys fall back to their own `name`. */
private val CAPTION_STYLE_NAMES: Map<String, Int> = mapOf(
  "captionStyle.classic" to R.string.captionStyle_classic,
  "captionStyle.highlight" to R.string.captionStyle_highlight,
  "captionStyle.box" to R.string.captionStyle_box,
  "captionStyle.pop" to R.string.captionStyle_pop,
  "captionStyle.subtle" to R.string.captionStyle_subtle,
  "captionStyle.karaoke" to R.string.captionStyle_karaoke,
  "captionStyle.flash" to R.string.captionStyle_flash,
)

/**
 * The generate-captions flow: pick a clip, a speech model and a style, hear the
 * audio on this device, review the lines and place them in the project.
 */
@Composable
fun CaptionsSheet(
  captions: CaptionsViewModel,
  editor: EditorViewModel,
  /** The clip to transcribe when the sheet opens, used when it has sound. */
  preferClip: String?,
  onDismiss: () -> Unit,
) {
  // Both states are collected with lifecycle awareness, so the sheet recomposes on every new state
  // while it is at least started.
  val ui by captions.ui.collectAsStateWithLifecycle()
  val editorUi by editor.ui.collectAsStateWithLifecycle()
  // The speech models come from the editor's model store.
  val models = editor.models
  // The model panel state supplies both the transcriber list and the download progress that the
  // picker shows.
  val modelPanel by models.state.collectAsStateWithLifecycle()
  // The view may be null; the sound list is then empty and clip chip labels come out as empty
  // strings.
  val view = editorUi.view
  // Import a subtitle file as captions; the sheet closes once one is picked.
  val importSubtitles = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
    if (uri != null) {
      // A cancelled pick delivers a null uri, which leaves the sheet open and imports nothing.
      editor.importSubtitles(uri)
      onDismiss()
    }
  }

  // Re-read the store when the sheet opens so the picker's downloaded marks are current.
  LaunchedEffect(Unit) { models.refresh() }

  // Only clips whose kind has sound can be transcribed; an empty list makes setup show the
  // no-sound label in place of the clip chips.
  val sound = view?.clips?.filter { it.kind.hasSound } ?: emptyList()

  // The preferred clip if it has sound, else the clip already chosen, else the
  // first clip with sound — re-derived when the preference or the clips change.
  LaunchedEffect(preferClip, sound.size) {
    // For example, if preferClip names a silent clip, the current clip is kept if it still has
    // sound, else the first sound clip is used. The key is the count of sound clips, so a swap
    // that keeps the count does not re-run this.
    val id =
      preferClip?.takeIf { wanted -> sound.any { it.id == wanted } }
        ?: ui.clipId?.takeIf { id -> sound.any { it.id == id } }
        ?: sound.firstOrNull()?.id
    // With no sound clips nothing is chosen, and Generate stays disabled while clipId is null.
    if (id != null) captions.chooseClip(id)
  }

  // Keep a chosen model that is downloaded, else adopt the first downloaded transcriber.
  val transcribers = modelPanel.info.transcribers
  // This re-runs whenever the transcriber list changes, for instance after a download completes.
  // If the chosen model is missing or not yet downloaded, the first downloaded one is adopted; if
  // none is downloaded, the choice is left as is.
  LaunchedEffect(transcribers) {
    val current = ui.model
    if (current == null || transcribers.none { it.id == current && it.downloaded }) {
      (transcribers.firstOrNull { it.downloaded })?.let { captions.chooseModel(it.id) }
    }
  }

  // The panel adds no padding of its own; the column supplies the side padding, and imePadding
  // lifts the content above the keyboard.
  ToolPanel(stringResource(R.string.mediaPane_autoCaptions), onDismiss, contentPadding = PaddingValues(0.dp)) {
    Column(
      Modifier.fillMaxWidth().padding(horizontal = 16.dp).imePadding(),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      // Any error from the view model is shown above whichever step is active.
      val failure = ui.error
      if (failure != null) Text(failure, color = ConcatColors.warn, fontSize = 12.sp)
      when (ui.step) {
        CaptionsStep.Setup -> {
          // The setup stacks several pickers plus the buttons; cap its height and
          // let it scroll so it fits a short panel.
          Column(
            Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
          ) {
            // When there are no sound clips, the clip picker is skipped but the rest of the setup
            // still shows.
            if (sound.isEmpty()) SectionLabel(stringResource(R.string.phoneCaptions_noSound))
            else {
              SectionLabel(stringResource(R.string.phoneCaptions_clip))
              // The chip values are clip ids; with no clip chosen the selection is "", which
              // matches no chip.
              ChoiceChips(sound.map { it.id }, ui.clipId ?: "", label = {
                if (view == null) "" else CaptionsSheetClipLabel(sound, view).invoke(it)
              }, CaptionsSheetChooseClip(captions))
            }
            SectionLabel(stringResource(R.string.phoneCaptions_speechModel))
            // Picking is delegated to the view model and downloading to the model store; the
            // picker only shows the download progress.
            ModelPicker(
              models = transcribers,
              selectedId = ui.model,
              downloads = modelPanel.downloads,
              onSelect = { captions.chooseModel(it.id) },
              onDownload = CaptionsSheetDownload(models),
            )
            // An English-only model takes no language choice.
            val modelInfo = transcribers.firstOrNull { it.id == ui.model }
            // If the selected model is not in the list, englishOnly is false and the language
            // chips still show.
            val englishOnly = modelInfo?.englishOnly == true
            if (!englishOnly) {
              SectionLabel(stringResource(R.string.common_language))
              // ui.language must be null or one of the listed codes, because first() throws when
              // nothing matches.
              ChoiceChips(
                CAPTION_LANGUAGES,
                CAPTION_LANGUAGES.first { it.first == ui.language },
                label = { stringResource(it.second) },
              ) { captions.chooseLanguage(it.first) }
            }
            SectionLabel(stringResource(R.string.textPanel_style))
            // The style id is passed by function reference, so a tap on a card calls chooseStyle
            // with that card's id.
            CaptionStyleCards(styles = ui.styles, selected = ui.style, onSelect = CaptionsSheetChooseStyle(captions))
            SectionLabel(stringResource(R.string.captions_wordsOnScreen))
            // As with languages, ui.layout must be one of the four layout keys for first() to find
            // a match.
            ChoiceChips(
              CAPTION_LAYOUTS,
              CAPTION_LAYOUTS.first { it.first == ui.layout },
              label = { stringResource(it.second) },
            ) { captions.chooseLayout(it.first) }
            // Generating needs a clip and a downloaded model.
            Button(
              CaptionsSheetTranscribe(captions),
              modifier = Modifier.fillMaxWidth(),
              enabled = ui.clipId != null && transcribers.any { it.id == ui.model && it.downloaded },
            ) { Text(stringResource(R.string.phoneCaptions_transcribe)) }
            // Import an existing subtitle file instead of generating from speech.
            OutlinedButton(
              { importSubtitles.launch(arrayOf("application/x-subrip", "text/*", "application/octet-stream")) },
              modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.captions_importSrt)) }
          }
        }

        // While hearing, only the job's progress and a way to leave are shown; the setup pickers
        // are hidden.
        CaptionsStep.Hearing -> {
          // The job's stage and progress, with a way to cancel it.
          JobProgress(ui.stage, ui.fraction)
          // This label reassures the user that the work carries on after they leave the sheet.
          SectionLabel(stringResource(R.string.phoneCaptions_carriesOn))
          // Cancelling asks the view model to stop the job; the sheet itself stays open.
          OutlinedButton(CaptionsSheetCancel(captions), modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.common_cancel))
          }
        }

        // In review, each heard segment becomes an editable row.
        CaptionsStep.Review -> {
          // The string is singular for exactly one segment and a counted plural otherwise.
          SectionLabel(
            if (ui.segments.size == 1) stringResource(R.string.phoneCaptions_oneLineHeard)
            else stringResource(R.string.phoneCaptions_linesHeard, ui.segments.size),
          )
          // The list shrinks to fit its content but never grows past 380 dp, which keeps the
          // buttons below it visible; the panel's body scrolls, so a weight would leave it no room.
          LazyColumn(
            Modifier.fillMaxWidth().heightIn(max = 380.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
          ) {
            // The list index identifies the segment to the view model's editSegment, so edits
            // depend on ui.segments keeping its order.
            CaptionSegmentRow(ui.segments, view, captions)
          }
          // Both buttons take equal width and are top-aligned.
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Discarding drops the lines and goes back to setup; placing hands the editor and the
            // dismiss callback to the view model.
            OutlinedButton(CaptionsSheetDiscard(captions), modifier = Modifier.weight(1f)) {
              Text(stringResource(R.string.phoneCaptions_discard))
            }
            // Placing needs at least one line with text.
            Button(
              { captions.place(editor, onDismiss) },
              modifier = Modifier.weight(1f),
              enabled = ui.segments.any { it.text.isNotBlank() },
            ) { Text(stringResource(R.string.phoneCaptions_place)) }
          }
        }
      }
      // Keep the panel's buttons above the navigation bar.
      Spacer(Modifier.navigationBarsPadding().padding(bottom = 8.dp))
    }
  }
}

/** The style catalog as a horizontal strip of picture cards, each named
 *  underneath; the selected card is outlined in the accent colour. */
@Composable
private fun CaptionStyleCards(
  styles: List<CaptionStyleCard>,
  selected: String,
  onSelect: (String) -> Unit,
) {
  // The strip scrolls sideways, so any number of styles fits at a fixed card width.
  Row(
    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.Top,
  ) {
    styles.forEach { style ->
      val active = style.id == selected
      // The whole column is clickable and clipped to the rounded shape, so the tap ripple follows
      // the card's corners.
      Column(
        Modifier.width(128.dp).clip(RoundedCornerShape(10.dp)).clickable { onSelect(style.id) },
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // At 128 dp wide and 16:9, each picture is 72 dp tall. The selected card gets a 2 dp
        // accent border; the others get a 1 dp line border.
        val picture = Modifier
          .width(128.dp)
          .aspectRatio(16f / 9f)
          .clip(RoundedCornerShape(10.dp))
          .border(
            if (active) 2.dp else 1.dp,
            if (active) ConcatColors.accent else ConcatColors.line,
            RoundedCornerShape(10.dp),
          )
        // The active flag is passed as playing, so only the selected card animates.
        CaptionCardPicture(style, active, picture)
        // The name falls back to the card's own name when it has no nameKey or the key is not in
        // the table.
        Text(
          style.nameKey?.let { id -> CAPTION_STYLE_NAMES[id]?.let { stringResource(it) } } ?: style.name,
          Modifier.padding(top = 4.dp),
          color = if (active) ConcatColors.fg else ConcatColors.fgMuted,
          fontSize = 12.sp,
          maxLines = 1,
        )
      }
    }
  }
}

/** A style card's picture: the still preview, or while playing, the style's
 *  frames in turn with the word image moved by the style's motion around the
 *  frame's focus rect. */
@Composable
private fun CaptionCardPicture(style: CaptionStyleCard, playing: Boolean, modifier: Modifier) {
  // Decoded once per preview and frame list, not on every recomposition.
  val fallback = remember(style.preview) { style.preview?.let { BitmapFactory.decodeFile(it)?.asImageBitmap() } }
  // Each frame becomes a triple of base image, word image and focus. Either image is null when its
  // file fails to decode, and the word is null when the frame has none.
  val decoded = remember(style.frames) {
    style.frames.map { frame ->
      Triple(
        BitmapFactory.decodeFile(frame.base)?.asImageBitmap(),
        frame.word?.let { BitmapFactory.decodeFile(it) }?.asImageBitmap(),
        frame.focus,
      )
    }
  }
  // The frame index and the progress survive recomposition; progress starts at 1 and is snapped to
  // 0 when playing begins.
  var index by remember { mutableIntStateOf(0) }
  val progress = remember { Animatable(1f) }
  // While playing, each frame animates its word for 520 ms, then the next frame follows.
  LaunchedEffect(playing, decoded) {
    // Each time playing or the frames change, the loop restarts from frame 0; the previous
    // coroutine is cancelled by the key change, which ends its loop.
    index = 0
    // Not playing, or having no frames, leaves the still preview in place.
    if (!playing || decoded.isEmpty()) return@LaunchedEffect
    progress.snapTo(0f)
    while (true) {
      // The animation runs as a child coroutine, so the 520 ms delay counts down alongside it
      // rather than after it.
      launch { progress.animateTo(1f, tween(durationMillis = 520, easing = LinearEasing)) }
      delay(520)
      // The index wraps around; with three frames it runs 0, 1, 2, 0 and so on.
      index = (index + 1) % decoded.size
      // Snapping to 0 restarts the motion from the beginning for the next frame.
      progress.snapTo(0f)
    }
  }
  // When not playing, level is null, so the card shows the fallback preview and no word image.
  val level = if (playing) decoded.getOrNull(index) else null
  val source = level?.first ?: fallback
  val word = level?.second
  val focus = level?.third
  // The raised background shows through when no image could be decoded.
  Box(modifier.background(ConcatColors.launchRaised), contentAlignment = Alignment.TopStart) {
    source?.let {
      Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
    }
    // The focus holds four values (left, top, width, height) as fractions of the picture; the word
    // is only drawn when all four are present.
    if (word != null && focus != null && focus.size == 4) {
      // t runs linearly from 0 to 1 over each frame's 520 ms.
      val t = progress.value
      val pop = style.motion == "pop"
      val bounce = style.motion == "bounce"
      // pop swells from 70% past 108% and settles to rest; bounce drops below
      // and springs back; rise enters from 35% below; rise and fade ease the
      // opacity in.
      val scale =
        when {
          !pop -> 1f
          // For pop, t = 0 gives 0.7, t = 0.6 gives 0.7 + 0.38 = 1.08, and t = 1 gives 1.08 − 0.08
          // = 1.0.
          t < 0.6f -> 0.7f + easeOut(t / 0.6f) * 0.38f
          else -> 1.08f - ease((t - 0.6f) / 0.4f) * 0.08f
        }
      val drop =
        when {
          // Negative translationY moves the word up. So bounce starts 45% of the focus height
          // above rest and falls to rest at t = 0.5, rises to 13.5% above at t = 0.75, and falls
          // back to rest at t = 1.
          bounce && t < 0.5f -> -0.45f * (1 - easeIn(t / 0.5f))
          bounce && t < 0.75f -> -0.135f * easeOut((t - 0.5f) / 0.25f)
          bounce -> -0.135f * (1 - easeIn((t - 0.75f) / 0.25f))
          // For rise, the word starts at 35% of the focus height below rest (t = 0) and reaches
          // rest at t = 1.
          style.motion == "rise" -> (1 - easeOut(t)) * 0.35f
          else -> 0f
        }
      // For rise and fade, opacity follows easeOut, so at t = 0.5 it is already 0.75.
      val alpha = if (style.motion == "rise" || style.motion == "fade") easeOut(t) else 1f
      Image(
        word,
        null,
        Modifier
          .fillMaxSize()
          // Scale around the centre of the focus rect; the drop is a share of its height.
          .graphicsLayer {
            scaleX = scale
            scaleY = scale
            // The pivot is the centre of the focus rect; for example, focus 0.1, 0.6, 0.8, 0.2
            // gives a pivot of (0.5, 0.7).
            transformOrigin = TransformOrigin(
              focus[0] + focus[2] / 2f,
              focus[1] + focus[3] / 2f,
            )
            // The drop is a share of the focus height in pixels; for example, a drop of 0.35 with
            // a focus height of 0.2 moves the word by 7% of the picture's height.
            translationY = drop * focus[3] * size.height
            this.alpha = alpha
          },
        contentScale = ContentScale.FillBounds,
      )
    }
  }
}

/** Smoothstep and quadratic eases for the card motion. */
private fun ease(t: Float): Float = t * t * (3 - 2 * t)

/**
 * easeIn squares t, so it starts slowly; for example, easeIn(0.5) = 0.25.
 */
private fun easeIn(t: Float): Float = t * t

/**
 * easeOut mirrors easeIn, so it starts fast; for example, easeOut(0.5) = 0.75. Both map 0 to 0 and
 * 1 to 1.
 */
private fun easeOut(t: Float): Float = 1f - (1f - t).let { it * it }
