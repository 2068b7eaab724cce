/*
 * Shared Compose building blocks for the editor's bottom sheets: a title, a muted section label, a
 * horizontal single-choice chip row, a model catalogue and a job progress line. The pieces hold no
 * state of their own. The caller passes in the options, the selection, the model list and the map
 * of running downloads, and it gets taps back through the onSelect and onDownload callbacks.
 * ModelPicker builds each row from ModelFacts and uses SectionLabel for its empty state, and
 * JobProgress reuses SectionLabel for its caption.
 */
package app.concat.editor.ui.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.concat.editor.R
import app.concat.editor.api.ModelInfo
import app.concat.editor.models.ModelDownload
import app.concat.editor.models.sizeLabel
import app.concat.editor.ui.Palette
import app.concat.editor.ui.components.ConcatIcon
import app.concat.editor.ui.icons.ConcatIcons

@Composable
fun SheetTitle(text: String) =
    Text(text, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)

@Composable
fun SectionLabel(text: String) =
    Text(text, color = Palette.muted, fontSize = 12.sp)

/** Scrollable single-select chips. */
@Composable
fun <T> ChoiceChips(
    options: List<T>,
    selected: T,
    label: @Composable (T) -> String,
    onSelect: (T) -> Unit,
) {
    // rememberScrollState keeps the scroll offset across recompositions, so options that overflow
    // the width scroll sideways instead of wrapping.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        options.forEach { option ->
            FilterChip(
                selected = option == selected,
                onClick = { onSelect(option) },
                label = { Text(label(option)) },
            )
        }
    }
}

/** The blurb, size and English-only facts under a model name. */
@Composable
fun ModelFacts(info: ModelInfo) {
    // A null, empty or whitespace-only blurb is skipped entirely rather than leaving an empty
    // line.
    if (!info.blurb.isNullOrBlank()) {
        Text(info.blurb, color = Palette.muted, fontSize = 11.sp)
    }
    // Only the first character of the size label is upper-cased; the rest is shown exactly as
    // sizeLabel returns it.
    Text(
        sizeLabel(info.sizeBytes).replaceFirstChar { it.uppercase() },
        color = Palette.muted,
        fontSize = 11.sp,
    )
    if (info.englishOnly) {
        Text(
            stringResource(R.string.phoneSheetParts_englishOnly),
            color = Palette.muted,
            fontSize = 11.sp,
        )
    }
}

/**
 * The model catalogue: installed models select on tap; models not
 * downloaded yet carry an explicit Download action, and a running download
 * shows its progress.
 */
@Composable
fun ModelPicker(
    models: List<ModelInfo>,
    selectedId: String?,
    downloads: Map<String, ModelDownload>,
    onSelect: (ModelInfo) -> Unit,
    onDownload: (ModelInfo) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // With no models only this label appears, because the forEach below then draws nothing.
        if (models.isEmpty()) {
            SectionLabel(stringResource(R.string.phoneSheetParts_noModels))
        }
        models.forEach { info ->
            val selected = info.id == selectedId
            // An entry in downloads for this id means a download is under way; rows without one
            // show their static state.
            val download = downloads[info.id]
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (selected) Palette.raised else Palette.surface)
                    .border(
                        if (selected) 1.5.dp else 0.dp,
                        if (selected) Palette.accent else Palette.surface,
                        RoundedCornerShape(10.dp),
                    )
                    .clickable(enabled = info.downloaded) { onSelect(info) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(info.label, color = Palette.text, fontSize = 14.sp,
                            fontWeight = FontWeight.Medium)
                        ModelFacts(info)
                    }
                    Spacer(Modifier.width(8.dp))
                    // The first matching branch wins: a running download hides both the Download
                    // button and the check mark, and a downloaded unselected row shows nothing
                    // here. The percentage truncates, so a fraction of 0.426 shows "42%".
                    when {
                        download != null -> Text(
                            if (download.unpacking) stringResource(R.string.phoneSheetParts_unpacking)
                            else "${(download.fraction * 100).toInt()}%",
                            color = Palette.accent,
                            fontSize = 12.sp,
                        )
                        !info.downloaded -> OutlinedButton(onClick = { onDownload(info) }) {
                            ConcatIcon(ConcatIcons.download, color = Palette.accent, size = 20.dp)
                        }
                        selected -> ConcatIcon(ConcatIcons.check, color = Palette.accent, size = 20.dp)
                    }
                }
                // The bar tracks download.fraction for as long as the entry exists, including
                // while the label reads unpacking.
                if (download != null) {
                    Spacer(Modifier.height(6.dp))
                    LinearProgressIndicator(
                        progress = { download.fraction },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/** Determinate-or-indeterminate progress line for an active job. */
@Composable
fun JobProgress(stage: String, progress: Float) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Zero or negative progress counts as unknown, which gives an indeterminate bar and no
        // percentage. A value of 0.75 gives a filled bar and a caption ending in " 75%".
        if (progress > 0f) {
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // The stage text is capitalised on its first character only, and the percentage is
        // truncated with toInt in the same way as in ModelPicker.
        SectionLabel(stage.replaceFirstChar { it.uppercase() } +
                if (progress > 0f) " ${(progress * 100).toInt()}%" else "")
    }
}
