/*
 * Renders the voiceover panel from the VoiceoverViewModel's ui state, switching between idle,
 * count-in and recording layouts. Each button forwards to the view model: start and stop receive
 * the EditorViewModel, and discard takes nothing. Closing the panel always discards before
 * dismissing, while the stop button calls stop and then dismisses. A private level meter turns the
 * recording level into a colored bar.
 */
package app.concat.editor.ui.editor

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.concat.editor.R
import app.concat.editor.ui.Palette
import app.concat.editor.ui.components.ToolPanel
import app.concat.editor.ui.theme.ConcatColors
import kotlin.math.sqrt

@Composable
fun VoiceoverSheet(
    voiceover: VoiceoverViewModel,
    editor: EditorViewModel,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    // Recomposes on every ui emission, and collection pauses while the lifecycle is below STARTED,
    // so the meter and clock only update on screen.
    val state by voiceover.ui.collectAsStateWithLifecycle()
    // Start recording once the microphone permission is granted.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) voiceover.start(editor)
    }

    // Record right away if the permission is held, otherwise ask for it first.
    fun begin() {
        // Checked on every tap, so a permission revoked in settings sends the user back through
        // the request dialog.
        val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        // If the user denies the request, the launcher callback does nothing, so the sheet stays
        // in the idle layout with no message.
        if (granted) voiceover.start(editor) else permission.launch(Manifest.permission.RECORD_AUDIO)
    }

    // Discard runs before onDismiss so a count-in or recording in progress is dropped before the
    // panel goes away.
    ToolPanel(
        title = stringResource(R.string.voiceover_title),
        onClose = { voiceover.discard(); onDismiss() },
        contentPadding = PaddingValues(0.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Any error shows above whichever state layout follows, and nothing is drawn when it
            // is null.
            state.error?.let {
                Text(it, color = ConcatColors.warn, fontSize = 12.sp)
            }

            // Binding the state to s lets each branch smart-cast it and read seconds, elapsed or
            // level.
            when (val s = state.state) {
                VoiceoverState.Idle -> {
                    SectionLabel(
                        text = stringResource(R.string.phoneVoiceover_hint),
                    )
                    // An empty circular button, shown as a record button, that calls begin.
                    Button(
                        onClick = ::begin,
                        modifier = Modifier.size(84.dp),
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFFF375F),
                        ),
                    ) {}
                }

                is VoiceoverState.CountIn -> {
                    // Shows the count-in seconds as a single large number.
                    Text(
                        text = s.seconds.toString(),
                        color = Palette.text,
                        fontSize = 64.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Cancelling the count-in discards but leaves the panel open.
                    OutlinedButton(onClick = voiceover::discard) {
                        Text(stringResource(R.string.common_cancel))
                    }
                }

                is VoiceoverState.Recording -> {
                    val t = s.elapsed
                    // Elapsed is split into whole seconds and a fraction for the clock, so 75.37
                    // becomes 75, formatted as 1:15.3; tenths are truncated, not rounded.
                    val whole = t.toLong()
                    Text(
                        text = stringResource(
                            R.string.phoneVoiceover_recording,
                            String.format("%d:%02d.%d", whole / 60, whole % 60, ((t - whole) * 10).toInt()),
                        ),
                        color = Color(0xFFFF375F),
                        fontSize = 20.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                    // The meter redraws with each new level the state emits while recording.
                    LevelMeter(s.level)
                    // Stop is the only button here that also closes the panel.
                    Button(
                        onClick = {
                            voiceover.stop(editor)
                            onDismiss()
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.phoneVoiceover_stopAndPlace)) }
                    // Discard does not call onDismiss, so the panel stays open afterwards.
                    OutlinedButton(
                        onClick = voiceover::discard,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.phoneVoiceover_discard)) }
                }
            }
            // Adds bottom space for the navigation bar inset so the last button is not covered.
            Spacer(Modifier.height(4.dp).navigationBarsPadding())
        }
    }
}

/** Level meter: green, yellow above 75% and red above 92% of full scale. */
@Composable
private fun LevelMeter(level: Float) {
    // A 14dp-tall track with 7dp corners, which gives fully rounded ends.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(14.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(Palette.raised),
        contentAlignment = Alignment.TopStart,
    ) {
        // Small levels are boosted, so a level of 0.25 fills half the bar.
        val shown = sqrt(level).coerceIn(0f, 1f)  // square-root scale
        // The thresholds test the scaled value, so the raw level turns yellow above 0.5625 and red
        // above about 0.846.
        val tint = when {
            shown > .92f -> Color(0xFFFF375F)
            shown > .75f -> Color(0xFFFFD60A)
            else -> Color(0xFF30D158)
        }
        // The fill takes the scaled fraction of the track width, starting from the left edge.
        Box(
            Modifier
                .fillMaxWidth(shown)
                .fillMaxHeight()
                .background(tint),
        )
    }
}
