/*
 * Holds one template slot: its media id, name, kind and duration in seconds.
 */
package app.concat.editor.api

data class TemplateSlot(
    val mediaId: String,
    val name: String,
    val kind: String,
    val seconds: Double,
)
