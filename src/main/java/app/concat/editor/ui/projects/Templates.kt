/*
 * Shows the view model's templates in a bottom sheet and loads them once when the sheet first
 * appears. Tapping a tile stores the card in pendingT, then either calls model.use at once or
 * launches one of three pickers. Each picker's result callback reads pendingT back and passes that
 * card, with the returned URIs, to model.use. Tiles stay disabled while ui.making is non-null, so
 * no second template can be started during that time. TemplateTile decodes the card's poster file
 * and sizes the tile from the card's dimensions.
 */
package app.concat.editor.ui.projects

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.concat.editor.R
import app.concat.editor.api.TemplateCard
import app.concat.editor.ui.theme.ConcatColors
import app.concat.editor.ui.theme.ConcatType
import app.concat.editor.ui.theme.Spacing

// ─── Templates ──────────────────────────────────────────────────────────────

/** The Templates sheet: a two-column grid of templates (poster, name, slot count). Tapping a
 * template picks media through the system picker (visual media only when every slot is a video or
 * an image, otherwise any video, image or audio document) and hands the result to the view model,
 * which opens the new project through [onOpen].
 */
@Composable
fun TemplatesSheet(
  onDismiss: () -> Unit,
  onOpen: (String) -> Unit,
  model: TemplatesViewModel = viewModel(),
) {
  val ui by model.ui.collectAsStateWithLifecycle()
  // Keyed on Unit, so load runs once when the sheet enters composition, and recompositions don't
  // repeat it.
  LaunchedEffect(Unit) { model.load() }
  // Picker results arrive after the tap's lambda has returned, so the tapped card is kept here for
  // the callbacks to read. If it is null when a result arrives, that result is dropped.
  val pendingT = remember { mutableStateOf<TemplateCard?>(null) }
  // The selection is capped at 20 items. A cancelled pick yields an empty list, and that list is
  // still passed to use.
  val multi = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(20)) { uris ->
    pendingT.value?.let { model.use(it, uris, onOpen) }
  }
  // This picker returns a nullable Uri. listOfNotNull turns a cancel into an empty list and one
  // pick into a one-element list, so use always receives a list.
  val pickOne = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
    pendingT.value?.let { model.use(it, listOfNotNull(uri), onOpen) }
  }
  // The MIME types come from the launch call further down, not from this contract.
  val pickDoc = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
    pendingT.value?.let { model.use(it, uris, onOpen) }
  }

  ModalBottomSheet(onDismissRequest = onDismiss, containerColor = ConcatColors.launchPanel) {
    Column(
      Modifier
        .fillMaxWidth()
        .navigationBarsPadding()
        .padding(horizontal = Spacing.lg),
    ) {
      Text(stringResource(R.string.mediaPane_templates), color = ConcatColors.fg, style = ConcatType.title)
      // A non-null making is shown as an indeterminate bar, and it also disables the tiles below.
      if (ui.making != null) {
        LinearProgressIndicator(
          color = ConcatColors.accent,
          modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Spacing.sm),
        )
      }
      // Tapping the message asks the view model to clear it. The text stays until ui.message
      // becomes null.
      ui.message?.let { msg ->
        Text(
          msg,
          color = ConcatColors.fgMuted,
          style = ConcatType.body,
          modifier = Modifier
            .padding(vertical = Spacing.sm)
            .clickable { model.dismissMessage() },
        )
      }
      when {
        // Loading is checked first, so an empty template list still shows the loading text until
        // loading ends.
        ui.loading -> Text(
          stringResource(R.string.phoneCommon_loading),
          color = ConcatColors.fgMuted,
          style = ConcatType.body,
          modifier = Modifier.padding(vertical = Spacing.xl),
        )
        ui.templates.isEmpty() -> Text(
          stringResource(R.string.phoneTemplates_none),
          color = ConcatColors.fgMuted,
          style = ConcatType.body,
          modifier = Modifier.padding(vertical = Spacing.xl),
        )
        else -> LazyVerticalGrid(
          columns = GridCells.Fixed(2),
          verticalArrangement = Arrangement.spacedBy(Spacing.md),
          horizontalArrangement = Arrangement.spacedBy(Spacing.md),
          modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 520.dp)
            .padding(vertical = Spacing.md),
        ) {
          // Using the path as the key keeps each tile's identity across reloads. LazyVerticalGrid
          // requires unique keys, so two cards with the same path would fail.
          items(ui.templates, key = { it.path }) { t ->
            TemplateTile(
              card = t,
              enabled = ui.making == null,
              onClick = {
                pendingT.value = t
                val allVisual = t.slots.all { it.kind == "video" || it.kind == "image" }
                when {
                  // pendingT is set here even though no picker opens. use gets the card with an
                  // empty URI list straight away.
                  t.slots.isEmpty() -> model.use(t, emptyList(), onOpen) // no media — pick none
                  // Examples: one video slot goes to pickOne, two image slots go to multi, and any
                  // slot whose kind is "audio" (or anything else) goes to pickDoc.
                  allVisual && t.slots.size == 1 -> pickOne.launch(
                    PickVisualMediaRequest(
                      ActivityResultContracts.PickVisualMedia.ImageAndVideo,
                    ),
                  )
                  allVisual -> multi.launch(
                    PickVisualMediaRequest(
                      ActivityResultContracts.PickVisualMedia.ImageAndVideo,
                    ),
                  )
                  else -> pickDoc.launch(arrayOf("video/*", "image/*", "audio/*"))
                }
              },
            )
          }
        }
      }
    }
  }
}

@Composable
private fun TemplateTile(card: TemplateCard, enabled: Boolean, onClick: () -> Unit) {
  // Keyed on the poster path, so the file is decoded again only when the path changes. A null
  // path, or a file decodeFile can't read, gives null and the plain box below.
  val preview = remember(card.poster) {
    card.poster?.let {
      BitmapFactory.decodeFile(it)?.asImageBitmap()
    }
  }
  Column(Modifier.clip(RoundedCornerShape(12.dp)).clickable(enabled = enabled) { onClick() }) {
    // Examples: 1080×1920 gives 0.5625, and 1920×1080 gives about 1.78. 4000×1000 gives 4.0, which
    // is clamped to 1.8. A zero or negative side falls back to 9:16.
    val ratio = if (card.width > 0 && card.height > 0) card.width.toFloat() / card.height else 9f / 16f
    val tile = Modifier
      .fillMaxWidth()
      .aspectRatio(ratio.coerceIn(0.5f, 1.8f))
      .clip(RoundedCornerShape(12.dp))
      .border(1.dp, ConcatColors.line, RoundedCornerShape(12.dp))
    if (preview != null) {
      Image(preview, null, modifier = tile, contentScale = ContentScale.Crop)
    } else {
      Box(tile.background(ConcatColors.launchRaised), contentAlignment = Alignment.Center) {}
    }
    Text(
      card.name,
      color = ConcatColors.fg,
      style = ConcatType.label,
      maxLines = 1,
      modifier = Modifier.padding(top = 6.dp),
    )
    // Exactly one slot uses the singular string. Any other count, including zero, uses the
    // formatted plural string.
    Text(
      text = if (card.slots.size == 1) {
        stringResource(R.string.phoneTemplates_oneSlot)
      } else {
        stringResource(R.string.phoneTemplates_slots, card.slots.size)
      },
      color = ConcatColors.fgDim,
      style = ConcatType.caption,
    )
  }
}
