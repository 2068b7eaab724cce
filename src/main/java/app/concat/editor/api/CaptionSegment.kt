/*
 * Converts timed caption lines between JSON objects and CaptionSegment values, in both directions.
 */
package app.concat.editor.api

import org.json.JSONArray
import org.json.JSONObject

/** One timed caption line. [words] is the optional per-word array (else `null`). */
data class CaptionSegment(
    val start: Double,
    val end: Double,
    val text: String,
    val words: JSONArray? = null,
) {
    fun toJson(): JSONObject = JSONObject().put("start", start).put("end", end).put("text", text).apply {
        // Empty or absent words are left out, so list reads such a segment back with words null.
        if (words != null && words.length() > 0) put("words", words)
    }

    companion object {
        fun list(array: JSONArray?): List<CaptionSegment> = array?.objects()?.map {
            CaptionSegment(it.optDouble("start"), it.optDouble("end"), it.optString("text"), it.optJSONArray("words"))
        } ?: emptyList()
    }
}
