/*
 * Shows a bottom sheet for exporting, driven by two view-model flows. The export state decides
 * which of four panels is drawn: settings, progress, result or failure. The UI state supplies the
 * timeline view used for the size estimate. Settings are edited in a local copy and reach the
 * model only when the export starts. Starting first checks for a notification permission on newer
 * Android, and closing clears the finished result through `dismiss` before hiding the sheet.
 * `ExportChips` is the generic single-choice row behind all three settings.
 */
package app.concat.editor.ui.editor

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.concat.editor.R
import app.concat.editor.export.EXPORT_RATES
import app.concat.editor.export.EXPORT_SIDES
import app.concat.editor.export.ExportQuality
import app.concat.editor.export.ExportState
import app.concat.editor.models.sizeLabel
import app.concat.editor.ui.Palette

/**
 * Bottom sheet that picks the export settings, starts the export and shows
 * its progress, result or failure.
 */
@Composable
fun ExportSheet(model: EditorViewModel, onDismiss: () -> Unit) {
    // The context is used both for the permission check and to launch the share activity.
    val context = LocalContext.current
    val exportState by model.exports.state.collectAsStateWithLifecycle()
    val state by model.ui.collectAsStateWithLifecycle()
    // Seeded once from `lastChoice` with no remember key, so chip taps change only this local copy
    // until `model.export` is called.
    var choice by remember { mutableStateOf(model.exports.lastChoice) }
    // Asked on Android 13+; a denied or skipped prompt changes nothing:
    // the export still runs.
    val askNotifications = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { model.export(choice) }
    // On API 32, or when permission is already granted, `needs` is false and the export starts at
    // once. Otherwise it starts from the launcher callback once the prompt returns, so either path
    // calls `model.export` exactly once.
    val startExport: () -> Unit = {
        val needs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        if (needs) {
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            model.export(choice)
        }
    }
    // Clears the export result, then closes the sheet.
    val close: () -> Unit = {
        model.exports.dismiss()
        onDismiss()
    }
    // This runs on a swipe down or an outside tap. While an export is running the state is kept,
    // so reopening the sheet shows the progress again. A Done or Failed result is cleared, so the
    // next opening starts at Idle.
    ModalBottomSheet(
        onDismissRequest = {
            if (exportState !is ExportState.Running) {
                close()
            } else {
                // The export carries on; only the sheet goes.
                onDismiss()
            }
        },
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The when binds `s` as a smart-cast snapshot, so the Running, Done and Failed fields
            // are read without casts.
            when (val s = exportState) {
                ExportState.Idle -> {
                    Text(
                        stringResource(R.string.common_export),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // `view` may be null, and then the size estimate below is skipped.
                    val view = state.view
                    ExportLabel(stringResource(R.string.export_resolution))
                    // `EXPORT_SIDES` holds (side, label) pairs. The label lookup uses `first`,
                    // which would throw on a missing side, but it is only ever given sides taken
                    // from this same list.
                    ExportChips(
                        list = EXPORT_SIDES.map { it.first },
                        selected = choice.shortSide,
                        label = { side -> EXPORT_SIDES.first { it.first == side }.second },
                        onSelect = { choice = choice.copy(shortSide = it) },
                    )
                    ExportLabel(stringResource(R.string.common_frameRate))
                    val asTimeline = stringResource(R.string.export_asTheTimeline)
                    // The leading null means "keep the timeline's rate" and is labelled with
                    // `asTimeline`. Since `choice.fps` may hold null, that chip is the one
                    // selected by default when fps is null.
                    ExportChips(
                        list = listOf(null) + EXPORT_RATES,
                        selected = choice.fps,
                        label = { fps -> fps?.toString() ?: asTimeline },
                        onSelect = { choice = choice.copy(fps = it) },
                    )
                    ExportLabel(stringResource(R.string.phoneExport_quality))
                    // Each quality entry carries its own string resource id, which is resolved
                    // inside the composable label.
                    ExportChips(
                        list = ExportQuality.entries,
                        selected = choice.quality,
                        label = { stringResource(it.label) },
                        onSelect = { choice = choice.copy(quality = it) },
                    )
                    // A zero or negative duration skips the estimate entirely.
                    if (view != null && view.duration > 0.0) {
                        // This is recomputed on every recomposition, so it follows each chip
                        // change at once, and `sizeLabel` formats the result.
                        val n = choice.estimate(view.width, view.height, view.fps, view.duration)
                        Text(
                            stringResource(R.string.phoneExport_estimate, sizeLabel(n)),
                            color = Palette.muted,
                            fontSize = 12.sp,
                        )
                    }
                    // The export runs through `startExport`, never directly, so the permission
                    // step comes first.
                    Button(onClick = startExport, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.common_export))
                    }
                }

                is ExportState.Running -> {
                    Text(
                        stringResource(R.string.phoneSheets_exporting, s.title),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The lambda form reads `fraction` when drawing, so the bar follows progress
                    // without extra state.
                    LinearProgressIndicator(
                        progress = { s.fraction },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // `toInt` truncates, so a fraction of 0.437 shows as 43.
                    Text(
                        stringResource(R.string.phoneSheets_progress, (s.fraction * 100).toInt(), s.stage),
                        color = Palette.muted,
                        fontSize = 12.sp,
                    )
                    Text(
                        stringResource(R.string.phoneSheets_carriesOn),
                        color = Palette.muted,
                        fontSize = 12.sp,
                    )
                    // This only asks the export to cancel, and the sheet stays open on whatever
                    // state follows.
                    OutlinedButton(onClick = model.exports::cancel, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.common_cancel)) }
                }

                is ExportState.Done -> {
                    Text(
                        stringResource(R.string.phoneSheets_exported),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // A note on the result replaces the default "saved to Movies" text.
                    Text(
                        s.note ?: stringResource(R.string.phoneExport_savedToMovies),
                        color = Palette.muted,
                        fontSize = 12.sp,
                    )
                    // The share intent is built from this Done result and started from the
                    // composable's context.
                    Button(
                        onClick = { context.startActivity(model.exports.shareIntent(s)) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.phoneSheets_share)) }
                    // `close` clears the result and then hides the sheet.
                    OutlinedButton(onClick = close, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.phoneCommon_done))
                    }
                }

                is ExportState.Failed -> {
                    Text(
                        stringResource(if (s.cancelled) R.string.phoneSheets_cancelled else R.string.phoneSheets_failed),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // A cancelled export shows only the title, with no error message.
                    if (!s.cancelled) {
                        Text(s.message, color = Palette.muted, fontSize = 12.sp)
                    }
                    // Unlike `close`, this only clears the export result and does not call
                    // `onDismiss`.
                    Button(onClick = { model.exports.dismiss() }, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.phoneCommon_back))
                    }
                }
            }
            // The navigation-bar padding keeps the last button above the system bar.
            Spacer(Modifier.height(8.dp).navigationBarsPadding())
        }
    }
}

/**
 * A small muted heading placed above each chip row.
 */
@Composable
private fun ExportLabel(text: String) {
    Text(text, color = Palette.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Stateless: the caller holds the selection and updates it in `onSelect`. Items are matched with
 * ==, so a null item matches a null selection, and duplicate items would both show as selected.
 * The row scrolls sideways when the chips overflow.
 */
@Composable
private fun <T> ExportChips(
    list: List<T>,
    selected: T,
    label: @Composable (T) -> String,
    onSelect: (T) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Draws one chip per item, in list order.
        list.forEach { item ->
            FilterChip(
                selected = item == selected,
                onClick = { onSelect(item) },
                label = { Text(label(item)) },
            )
        }
    }
}
