/*
 * Turns a pair into the string resource named by its Int.
 */
package app.concat.editor.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
private fun Pair<String, Int>.label() = stringResource(second)
