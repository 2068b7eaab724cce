/*
 * Renders a sheet where the user types text and picks a speech model, a voice and a speed, then
 * has the SpeechViewModel speak the text into the editor. Speech choices come from the speech view
 * model's ui flow, and the model catalogue and download progress come from the editor's models.
 * Effects reconcile the two so the chosen model falls back to a downloaded one and the chosen
 * voice matches that model's family. Closing the panel detaches the speech view model before
 * dismissing.
 */
package app.concat.editor.ui.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.concat.editor.R
import app.concat.editor.ui.Palette
import app.concat.editor.ui.components.ToolPanel
import app.concat.editor.ui.theme.ConcatColors

/** Text-to-speech sheet: type text, pick a model, voice and speed, then speak it into the editor. */
@Composable
fun SpeechSheet(speech: SpeechViewModel, editor: EditorViewModel, onDismiss: () -> Unit) {
    val ui by speech.ui.collectAsStateWithLifecycle()
    val models = editor.models
    val mState by models.state.collectAsStateWithLifecycle()
    val info = mState.info
    val modelInfo = info.speech.firstOrNull { it.id == ui.model }
    // When ui.model matches no catalogue entry, modelInfo is null and every voice passes the
    // filter. Otherwise only voices of the model's family are kept.
    val fitVoices = info.voices.filter { modelInfo == null || it.family == modelInfo.family }

    // The Unit key runs the refresh once when the sheet enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { models.refresh() }
    // This reruns whenever the speech list changes, for example when a finished download flips a
    // model's downloaded flag. If nothing is downloaded, the selection is left as it is.
    LaunchedEffect(info.speech) {
        // Keep the chosen model if it is downloaded, otherwise fall back to the first downloaded one.
        val selectedDownloaded = ui.model != null && mState.info.speech.any { it.id == ui.model && it.downloaded }
        if (!selectedDownloaded) mState.info.speech.firstOrNull { it.downloaded }?.let { speech.chooseModel(it.id) }
    }
    // A null voice also counts as not fitting, so it gets replaced. An empty fitVoices list leaves
    // the voice unchanged.
    LaunchedEffect(ui.model, fitVoices) {
        if (fitVoices.none { it.id == ui.voice }) fitVoices.firstOrNull()?.let { speech.chooseVoice(it.id) }
    }

    ToolPanel(stringResource(R.string.speech_textToSpeech), { speech.detach(); onDismiss() }, scrollable = false, contentPadding = PaddingValues(0.dp)) {
        // ToolPanel is told not to scroll, so this column scrolls itself and is capped at 620dp.
        // imePadding keeps the text field clear of the keyboard.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .imePadding()
                .heightIn(max = 620.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ui.error?.let { Text(it, color = ConcatColors.warn, fontSize = 12.sp) }
            OutlinedTextField(
                value = ui.text, onValueChange = speech::setText,
                modifier = Modifier.fillMaxWidth(), enabled = !ui.running,
                placeholder = { Text(stringResource(R.string.phoneSpeech_hint)) },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                maxLines = 8, minLines = 3,
            )

            SectionLabel(stringResource(R.string.common_model))
            ModelPicker(info.speech, ui.model, mState.downloads, { speech.chooseModel(it.id) }, models::download)

            if (fitVoices.isNotEmpty()) {
                SectionLabel(stringResource(R.string.speech_voice))
                // Each chip label is found by looking its id up in fitVoices, the same list the
                // ids were mapped from.
                ChoiceChips(fitVoices.map { it.id }, ui.voice ?: -1,
                    label = { id -> voiceName(fitVoices.first { it.id == id }.name) },
                    onSelect = speech::chooseVoice)
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionLabel(stringResource(R.string.common_speed))
                Spacer(Modifier.weight(1f))
                // The speed is shown with two decimals, so 1.25 displays as "1.25x".
                Text("%.2fx".format(ui.speed), color = Palette.accent, fontSize = 12.sp)
            }
            // Five steps over 0.5 to 2 give seven stops 0.25 apart: 0.5, 0.75, 1.0, 1.25, 1.5,
            // 1.75, 2.0.
            Slider(value = ui.speed, onValueChange = speech::setSpeed, valueRange = 0.5f..2f, steps = 5)

            // While a job runs, progress and a cancel button replace the speak button, and the
            // text field above is disabled.
            if (ui.running) {
                JobProgress(ui.stage, ui.fraction)
                OutlinedButton(onClick = speech::cancel, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.common_cancel)) }
            } else {
                // Speaking needs non-blank text and a selected model that is downloaded. A null
                // modelInfo keeps the button disabled.
                Button(
                    onClick = { speech.speak(editor, onDismiss) }, modifier = Modifier.fillMaxWidth(),
                    enabled = ui.text.isNotBlank() && modelInfo?.downloaded == true,
                ) { Text(stringResource(R.string.phoneSpeech_speak)) }
            }
            // This keeps the last button above the navigation bar, with 8dp to spare.
            Spacer(Modifier.navigationBarsPadding().padding(bottom = 8.dp))
        }
    }
}

/**
 * Two special names map to localized strings. Any other name drops everything up to its first
 * underscore and capitalizes the rest, so "af_bella" becomes "Bella". A name with no underscore is
 * kept whole, so "alloy" becomes "Alloy".
 */
@Composable
fun voiceName(name: String): String = when (name) {
    "system_default" -> stringResource(R.string.phoneSpeech_phoneDefault)
    "chatterbox_clone" -> stringResource(R.string.speech_theSelectedClipsVoice)
    else -> name.substringAfter('_').replaceFirstChar { it.uppercase() }
}
