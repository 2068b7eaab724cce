/*
 * Parses one model entry from a JSON object; the opt getters yield empty text, false or zero for
 * absent keys, so a missing field never throws.
 */
package app.concat.editor.api

import org.json.JSONObject

data class ModelInfo(
    val id: String,
    val label: String,
    val blurb: String,
    val family: String,
    val englishOnly: Boolean,
    val sizeBytes: Long,
    val downloaded: Boolean,
) {
    companion object {
        /**
         * A blank label falls back to the id, so {"id":"base"} gives label "base".
         */
        fun from(json: JSONObject) = ModelInfo(
            id = json.optString("id"),
            label = json.optString("label").ifBlank { json.optString("id") },
            blurb = json.optString("blurb"),
            family = json.optString("family"),
            englishOnly = json.optBoolean("englishOnly"),
            sizeBytes = json.optLong("sizeBytes"),
            downloaded = json.optBoolean("downloaded"),
        )
    }
}
