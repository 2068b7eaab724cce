/*
 * Resolves a pair's Int as a string resource; its String is unused.
 */
package app.concat.editor.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
private fun Pair<String, Int>.label() = stringResource(second)
