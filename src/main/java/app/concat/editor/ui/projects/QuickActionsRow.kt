/*
 * Builds a grid item holding three quick actions in one row. The first two write a mode name into
 * the shared creating state, and the third raises the templates flag instead.
 */
package app.concat.editor.ui.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.concat.editor.R
import app.concat.editor.ui.icons.ConcatIcons
import app.concat.editor.ui.theme.Spacing

internal fun QuickActionsRow(
    creating: MutableState<String?>,
    templates: MutableState<Boolean>,
): @Composable LazyGridItemScope.() -> Unit = {
    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        // Each action has weight 1f, so the three share the row width evenly after the sm gaps.
        QuickAction(ConcatIcons.rows, stringResource(R.string.mediaPane_autoCaptions), Modifier.weight(1f)) { creating.value = "captions" }
        QuickAction(ConcatIcons.waveform, stringResource(R.string.speech_textToSpeech), Modifier.weight(1f)) { creating.value = "speech" }
        // Templates uses its own Boolean state, so opening it leaves any pending creating value
        // untouched.
        QuickAction(ConcatIcons.slot, stringResource(R.string.mediaPane_templates), Modifier.weight(1f)) { templates.value = true }
    }
}
