package app.concat.editor.ui.settings

import app.concat.editor.api.ModelInfo

/** Default content type of a list item: none. */
val NullContentType: (ModelInfo) -> Any? = { null }
