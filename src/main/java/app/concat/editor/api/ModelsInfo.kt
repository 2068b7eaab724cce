/*
 * Builds three lists (transcribers, speech models and voices) from one JSON object; the first two
 * reuse ModelInfo.from, and all three use objects() to drop non-object entries.
 */
package app.concat.editor.api

import org.json.JSONArray
import org.json.JSONObject

data class ModelsInfo(
    val transcribers: List<ModelInfo>,
    val speech: List<ModelInfo>,
    val voices: List<VoiceItem>,
) {
    companion object {
        /**
         * Has every list empty.
         */
        val EMPTY = ModelsInfo(emptyList(), emptyList(), emptyList())
        /**
         * A missing or non-array key becomes an empty JSONArray, so that list is empty instead of
         * failing; a voice without an id gets 0.
         */
        fun from(json: JSONObject) = ModelsInfo(
            transcribers = (json.optJSONArray("transcribers") ?: JSONArray()).objects()
                .map(ModelInfo::from),
            speech = (json.optJSONArray("speech") ?: JSONArray()).objects().map(ModelInfo::from),
            voices = (json.optJSONArray("voices") ?: JSONArray()).objects().map { v ->
                VoiceItem(v.optInt("id"), v.optString("name"), v.optString("family"))
            },
        )
    }
}
