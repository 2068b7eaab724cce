/*
 * Holds a track's id, its visibility and mute flags, and optional caption data as raw JSON.
 */
package app.concat.editor.api

import org.json.JSONObject

data class Track(
    val id: String,
    val visible: Boolean,
    val muted: Boolean,
    val captions: JSONObject? = null,
)
