/*
 * Builds a grid item showing the new-project card; tapping it sets creating to an empty string,
 * unlike the "captions" and "speech" quick actions.
 */
package app.concat.editor.ui.projects

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun NewProjectCardItem(
    creating: MutableState<String?>,
): @Composable LazyGridItemScope.() -> Unit = {
    NewProjectCard { creating.value = "" }
}
