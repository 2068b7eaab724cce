package app.concat.editor.models

import app.concat.editor.api.ModelsInfo

/**
 * Immutable snapshot of the models view: the known models, whether they have
 * been loaded yet, in-progress downloads keyed by name, and the last error.
 *
 * [loaded] tells an empty [info] that was actually fetched apart from one
 * that hasn't been requested yet.
 */
data class ModelsState(
    val info: ModelsInfo = ModelsInfo.EMPTY,
    val loaded: Boolean = false,
    val downloads: Map<String, ModelDownload> = emptyMap(),
    val error: String? = null,
)
