/*
 * Holds one media entry; width, height and placeholder default to zero, zero and false.
 */
package app.concat.editor.api

data class MediaItem(
    val id: String,
    val path: String,
    val name: String,
    val kind: String,
    val duration: Double?,
    val width: Int = 0,
    val height: Int = 0,
    val placeholder: Boolean = false,
)
