/*
 * Draws the model row for one lazy-list index, and looks up any running download of that model in
 * the current ModelStore.
 */
package app.concat.editor.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.concat.editor.api.ModelInfo
import app.concat.editor.models.ModelsState

/** Row of the model at an index, with its download progress if one is running. */
class ItemContent(
	private val items: List<ModelInfo>,
	private val model: SettingsViewModel,
	private val models: State<ModelsState>,
	private val deleting: MutableState<ModelInfo?>,
) {
	@Composable
	operator fun LazyItemScope.invoke(i: Int) {
		val item = items[i]
		// Downloads are keyed by model id; with no entry, the row gets a null fraction.
		val download = models.value.downloads[item.id]
		// Delete removes nothing here; it only stores the item in the shared deleting state.
		ModelRow(item, download?.fraction, { model.models.download(item) }, { deleting.value = item })
	}
}
