package app.concat.editor.ui.editor

import app.concat.editor.api.PackageInfo

/**
 * UI-facing catalogue step state. [packages] is the catalogue list; [loaded] is set once the
 * first fetch settles, so the view can tell "still loading" from "loaded empty". [error], when
 * non-null, is the error message.
 */
data class CatalogueUi(
    val packages: List<PackageInfo> = emptyList(),
    val loaded: Boolean = false,
    val error: String? = null,
)
