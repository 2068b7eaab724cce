/*
 * Renders a stateless failure page: a full-window Column stacks three texts with Spacing.md gaps,
 * the middle one from the throwable and the others from string resources.
 */
package app.concat.editor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import app.concat.editor.R
import app.concat.editor.ui.theme.ConcatColors
import app.concat.editor.ui.theme.ConcatType
import app.concat.editor.ui.theme.Spacing

/**
 * Full-window screen shown when the engine fails: a title, the failure's
 * message (or its class name when it has none), and an explanatory body.
 */
@Composable
fun EngineFailedScreen(failure: Throwable) {
    // Background comes before safeDrawingPadding, so the page colour fills behind the system bars
    // while the text is inset from them, then padded by Spacing.xl.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ConcatColors.page)
            .safeDrawingPadding()
            .padding(Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        Text(
            stringResource(R.string.phoneEngineFailed_title),
            style = ConcatType.display,
            color = ConcatColors.fg,
        )
        // Only a null message falls back, for example to "IllegalStateException"; an empty message
        // shows as a blank line.
        Text(failure.message ?: failure.javaClass.simpleName, style = ConcatType.body, color = ConcatColors.fgMuted)
        Text(
            stringResource(R.string.phoneEngineFailed_body),
            style = ConcatType.body,
            color = ConcatColors.fgMuted,
        )
    }
}
