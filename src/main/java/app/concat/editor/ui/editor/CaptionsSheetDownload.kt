/*
 * Adapts a model-info callback so that invoking it starts store.download for that model.
 */
package app.concat.editor.ui.editor

import app.concat.editor.api.ModelInfo
import app.concat.editor.models.ModelStore

internal class CaptionsSheetDownload(
    private val store: ModelStore,
) : (ModelInfo) -> Unit {
    override fun invoke(info: ModelInfo) = store.download(info)
}
