/*
 * Holds one voice entry with a numeric id, a name and a family.
 */
package app.concat.editor.api

data class VoiceItem(
    val id: Int,
    val name: String,
    val family: String,
)
