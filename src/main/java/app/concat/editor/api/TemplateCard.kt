/*
 * Builds an immutable template description from a JSON object. It turns the slots array into
 * TemplateSlot values and resolves an optional poster file path from the template's directory.
 */
package app.concat.editor.api

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

data class TemplateCard(
    val path: String,
    val name: String,
    val width: Int,
    val height: Int,
    val slots: List<TemplateSlot>,
    val poster: String?,
) {
    companion object {
        fun from(json: JSONObject): TemplateCard {
            // A missing slots array yields an empty list, and a slot without seconds gets 0.0.
            val slots = (json.optJSONArray("slots") ?: JSONArray()).objects().map { slot ->
                TemplateSlot(
                    mediaId = slot.optString("mediaId"),
                    name = slot.optString("name"),
                    kind = slot.optString("kind"),
                    seconds = slot.optDouble("seconds", 0.0),
                )
            }
            // The poster is set only when hasPoster is true, as poster.jpg inside the template's
            // path directory.
            val poster = if (json.optBoolean("hasPoster")) File(json.optString("path"), "poster.jpg").absolutePath else null
            return TemplateCard(json.optString("path"), json.optString("name"), json.optInt("width"), json.optInt("height"), slots, poster)
        }
    }
}
