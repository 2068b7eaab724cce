/*
 * Turns applied-effect JSON into AppliedEffect values that keep their source object, and builds
 * fresh or edited effect JSON. from reads each param as a double and treats a missing enabled flag
 * as true.
 */
package app.concat.editor.api

import org.json.JSONArray
import org.json.JSONObject

/** One applied effect, wrapping its raw JSON so unknown fields round-trip. */
data class AppliedEffect(
    val id: String,
    val params: Map<String, Double>,
    val enabled: Boolean,
    val raw: JSONObject,
) {
    /** A copy of this effect's JSON with one scalar param overridden. */
    fun withParam(key: String, value: Double): JSONObject {
        // Reparsing the text gives an independent copy, so raw stays unchanged.
        val json = JSONObject(raw.toString())
        json.put("params", (json.optJSONObject("params") ?: JSONObject()).put(key, value))
        return json
    }

    companion object {
        fun from(json: JSONObject): AppliedEffect {
            val ps = json.optJSONObject("params")
            val params = buildMap {
                // optDouble yields NaN for a param value that is not numeric.
                if (ps != null) ps.keys().forEach { k -> put(k, ps.optDouble(k)) }
            }
            return AppliedEffect(json.optString("id"), params, json.optBoolean("enabled", true), json)
        }

        /** A fresh applied effect (defaults) referenced by id. */
        fun fresh(id: String): JSONObject =
            JSONObject().put("id", id).put("params", JSONObject()).put("enabled", true)

        /**
         * A null array yields an empty list.
         */
        fun list(array: JSONArray?): List<AppliedEffect> = array?.objects()?.map(::from) ?: emptyList()
    }
}
