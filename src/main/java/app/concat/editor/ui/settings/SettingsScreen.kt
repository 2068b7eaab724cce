/*
 * Builds the Settings screen from SettingsViewModel state: `models.state` supplies the model
 * lists, download progress, a loaded flag and an error, and `version` feeds the About block. Row
 * buttons send downloads straight to `model.models`. Deletes first go through a confirmation
 * dialog held in local `deleting` state. The language picker reads and writes the override through
 * AppLanguage and is shown only when the context is an Activity. The log button shares the newest
 * log file through a chooser and says so in a toast when no log file exists.
 */
package app.concat.editor.ui.settings

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.concat.editor.R
import app.concat.editor.api.ModelInfo
import app.concat.editor.models.sizeLabel
import app.concat.editor.ui.Palette
import app.concat.editor.ui.components.IconAction
import app.concat.editor.ui.editor.ModelFacts
import app.concat.editor.ui.icons.ConcatIcons
import java.io.File

/**
 * Settings: app language, the transcription and speech models with live download % and a
 * delete action, and About, all driven by one LazyColumn.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit, model: SettingsViewModel = viewModel()) {
    // `m` carries `info.transcribers`, `info.speech`, a `downloads` map keyed by model id, `loaded`
    // and `error`. Collection pauses while the lifecycle is below STARTED, so the screen does not
    // pick up progress updates while in the background.
    val models = model.models.state.collectAsStateWithLifecycle()
    val m by models
    val version = model.version.collectAsStateWithLifecycle()
    // Holds the model waiting for delete confirmation, and null means no dialog. A row's Delete
    // button sets it, and confirming, cancelling or dismissing the dialog clears it.
    val deletingState = remember { mutableStateOf<ModelInfo?>(null) }
    var deleting by deletingState
    // Keyed on Unit, so load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.load() }
    // System back calls the same `onBack` as the arrow button, so both ways out behave alike.
    BackHandler(onBack = onBack)

    // The safe-drawing insets keep the header and list clear of the system bars and display
    // cutouts.
    Column(Modifier.fillMaxSize().background(Palette.background).safeDrawingPadding()) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
        ) {
            IconAction(ConcatIcons.arrowBack, stringResource(R.string.phoneCommon_back), onBack, color = Palette.text)
            Text(stringResource(R.string.common_settings), color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { LanguageRow() }
            item { Heading(stringResource(R.string.phoneSettings_captionsModels)) }
            // The "t-" and "s-" prefixes keep the keys distinct when a transcriber and a speech
            // model share an id. LazyColumn fails on duplicate keys.
            val transcribers = m.info.transcribers
            items(
                transcribers.size,
                key = ItemKey({ "t-${it.id}" }, transcribers),
                contentType = ItemContentType(NullContentType, transcribers),
            ) { i -> with(ItemContent(transcribers, model, models, deletingState)) { invoke(i) } }
            item { Heading(stringResource(R.string.phoneSettings_readAloudModels)) }
            val speech = m.info.speech
            items(
                speech.size,
                key = ItemKey({ "s-${it.id}" }, speech),
                contentType = ItemContentType(NullContentType, speech),
            ) { i -> with(ItemContent(speech, model, models, deletingState)) { invoke(i) } }
            // The loading line sits after both model lists and disappears once `m.loaded` is true,
            // even if the lists are empty.
            if (!m.loaded) {
                item { Text(stringResource(R.string.phoneCommon_loading), color = Palette.muted, fontSize = 12.sp) }
            }
            item { Heading(stringResource(R.string.settings_about)) }
            item { with(VersionItem(version, model)) { invoke() } }
            item {
                // The context is read here in composition because the click lambda below cannot
                // read composition locals.
                val context = LocalContext.current
                Column {
                    // When no log file is found, `shareLatestLog` returns false and a toast says
                    // so. Nothing is shared on that tap.
                    OutlinedButton(onClick = {
                        if (!shareLatestLog(context)) Toast.makeText(context, R.string.phoneSettings_noLog, Toast.LENGTH_SHORT).show()
                    }) {
                        Text(stringResource(R.string.phoneSettings_shareLog))
                    }
                }
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }

    // The dialog exists only while `deleting` is non-null. Confirm calls delete and then clears
    // `deleting`, so the dialog closes whether or not the delete succeeds.
    deleting?.let { info ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = { model.models.delete(info); deleting = null }) {
                    Text(stringResource(R.string.common_delete))
                }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text(stringResource(R.string.phoneSettings_keep)) } },
            text = {
                Text(
                    stringResource(R.string.phoneSettings_deleteModel, info.label, sizeLabel(info.sizeBytes)),
                )
            },
        )
    }
    // This dialog depends only on `m.error`, so it stays up until the state's error becomes null
    // after `dismissError`.
    m.error?.let { msg ->
        AlertDialog(
            onDismissRequest = DismissErrorAction(model.models),
            confirmButton = { TextButton(onClick = DismissErrorAction(model.models)) { Text(stringResource(R.string.phoneCommon_ok)) } },
            text = { Text(msg) },
        )
    }
}

/**
 * App-language picker. A leading phone-language entry means no override; the other entries
 * come from the language tag and name arrays. Shows nothing when the context is not an Activity.
 */
@Composable
private fun LanguageRow() {
    // Returning early here emits nothing, so the whole row and dialog are skipped outside an
    // Activity.
    val activity = LocalContext.current as? Activity ?: return
    val codes = stringArrayResource(R.array.concat_language_tags)
    val names = stringArrayResource(R.array.concat_language_names)
    val phoneLanguage = stringResource(R.string.settings_phoneLanguage)
    var open by remember { mutableStateOf(false) }
    val picked = AppLanguage.picked(activity)
    // The picked tag is matched to `codes` ignoring case, and the same index is used to read
    // `names`, so both arrays must stay in the same order. For example, with picked "de" and codes
    // ["en","DE"], index 1 gives names[1]. A null pick or a tag missing from the array falls back
    // to the phone-language label.
    val current =
        picked?.let { tag -> codes.indexOfFirst { it.equals(tag, ignoreCase = true) }.takeIf { it >= 0 }?.let { names[it] } }
            ?: phoneLanguage

    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Palette.surface)
            .clickable { open = true }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            current,
            color = Palette.text, fontSize = 14.sp, modifier = Modifier.weight(1f),
        )
        Icon(ConcatIcons.chevronRight, null, tint = Palette.muted)
    }

    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {},
            title = { Text(stringResource(R.string.settings_language)) },
            text = {
                LazyColumn {
                    item {
                        LanguageChoice(
                            label = phoneLanguage, selected = picked == null,
                        ) {
                            // Passing null removes the override, so the app follows the phone
                            // language again.
                            AppLanguage.pick(activity, null); open = false
                        }
                    }
                    // Entries keep the array's order.
                    val order = codes.indices.toList()
                    // Each index of `codes` is also used to read `names`, so `names` must be at
                    // least as long as `codes`.
                    items(order) { i ->
                        LanguageChoice(
                            label = names[i], selected = picked?.equals(codes[i], ignoreCase = true) == true,
                        ) {
                            AppLanguage.pick(activity, codes[i]); open = false
                        }
                    }
                }
            },
        )
    }
}

/** One selectable language line in the picker dialog, tinted when it is the current choice. */
@Composable
private fun LanguageChoice(label: String, selected: Boolean, onPick: () -> Unit) {
    // The whole full-width line is the tap target, and the vertical padding sits inside the
    // clickable area.
    Text(
        label,
        color = if (selected) Palette.accent else Palette.text,
        fontSize = 15.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onPick).padding(vertical = 12.dp),
    )
}

/** A small section heading for the Settings scroll. */
@Composable
private fun Heading(text: String) {
    Text(
        text, color = Palette.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
    )
}

/**
 * Shows one About label and value pair. The label column has a fixed 88dp width, so the values
 * line up even when labels differ in length.
 */
@Composable
internal fun About(k: String, v: String) {
    Row(verticalAlignment = Alignment.Top) {
        Text(k, color = Palette.muted, fontSize = 13.sp, modifier = Modifier.width(88.dp))
        Text(v, color = Palette.text, fontSize = 13.sp)
    }
}

/** Download action, an inline % while fetching, Delete once installed. */
@Composable
internal fun ModelRow(
    info: ModelInfo,
    progress: Float?,
    onDownload: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Palette.surface)
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(info.label, color = Palette.text, fontWeight = FontWeight.Medium)
                ModelFacts(info)
            }
            when {
                // Progress is checked first, so a model that is downloading shows its percentage
                // whatever its `downloaded` flag says. For example, 0.437 becomes 43.7, which
                // truncates to "43%".
                progress != null -> Text("${(progress * 100).toInt()}%", color = Palette.accent, fontSize = 12.sp)
                // A downloaded model gets a Delete button only when `sizeBytes` is positive.
                info.downloaded && info.sizeBytes > 0 ->
                    OutlinedButton(onClick = onDelete) { Text(stringResource(R.string.common_delete)) }
                // A downloaded model with zero or negative `sizeBytes` shows only a "ready" label
                // and offers no delete.
                info.downloaded -> Text(stringResource(R.string.phoneSettings_ready), color = Palette.muted, fontSize = 12.sp)
                else -> OutlinedButton(onClick = onDownload) { Text(stringResource(R.string.settings_download)) }
            }
        }
        if (progress != null) {
            Spacer(Modifier.height(8.dp))
            // The lambda form of `progress` reads the value when the bar draws, not when it is
            // composed.
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Share the most recently modified .log file in the log directory as a content://
 * attachment through a chooser. Returns false when no log exists yet. The URI is also put
 * into the ClipData so the read grant reaches the chosen target.
 */
private fun shareLatestLog(context: Context): Boolean {
    // `listFiles` returns null when the directory is missing or unreadable, and `maxByOrNull`
    // returns null when it has no .log files. Either case returns false.
    val latest = File(context.filesDir, "app.concat.editor/logs")
        .listFiles { file -> file.isFile && file.name.endsWith(".log") }
        ?.maxByOrNull { file -> file.lastModified() }
        ?: return false
    // The authority must match a FileProvider declared for this package. `getUriForFile` throws if
    // the file lies outside that provider's configured paths.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", latest)
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(
            Intent.EXTRA_SUBJECT,
            context.getString(R.string.phoneSettings_logSubject, latest.name),
        )
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    send.clipData = ClipData.newRawUri(latest.name, uri)
    // `FLAG_ACTIVITY_NEW_TASK` lets the chooser start from a context that is not an Activity. The
    // read grant travels on the inner send intent.
    context.startActivity(
        Intent.createChooser(send, context.getString(R.string.phoneSettings_shareLog))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
    return true
}
