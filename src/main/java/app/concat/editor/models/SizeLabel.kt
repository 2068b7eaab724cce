/*
 * Formats model byte counts for display in decimal units.
 */
package app.concat.editor.models

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.concat.editor.R

/** Human-readable size: bundled models don't report a size; large ones read in
 *  GB, smaller ones in whole MB — never "0 MB". */
@Composable
fun sizeLabel(bytes: Long): String = when {
    bytes <= 0L -> stringResource(R.string.phoneModels_builtIn)
    // 1_500_000_000 reads "1.5 GB" in the default locale; below that division floors, so
    // 999_999_999 reads 999 MB and 500_000 reads 1 MB.
    bytes >= 1_000_000_000L -> "%.1f GB".format(bytes / 1e9)
    else -> "${(bytes / 1_000_000).coerceAtLeast(1)} MB"
}
