/*
 * Parses one package entry from a JSON object into an immutable value, filling defaults for absent
 * fields and mapping each params element through ParamInfo.from.
 */
package app.concat.editor.api

import org.json.JSONArray
import org.json.JSONObject

data class PackageInfo(
    val id: String,
    val name: String,
    val kind: String,
    val category: String,
    val description: String,
    val intensity: String?,
    val params: List<ParamInfo>,
) {
    companion object {
        /**
         * Name falls back to id and a blank category to "Other"; intensity is null when the key is
         * missing, holds JSON null, or is empty, so {"intensity":""} and {} both give null.
         */
        fun from(json: JSONObject) = PackageInfo(
            id = json.optString("id"),
            name = json.optString("name").ifBlank { json.optString("id") },
            kind = json.optString("kind"),
            category = json.optString("category").ifBlank { "Other" },
            description = json.optString("description"),
            intensity = if (json.isNull("intensity")) null else json.optString("intensity").ifEmpty { null },
            params = (json.optJSONArray("params") ?: JSONArray()).objects().map(ParamInfo::from),
        )
    }
}
