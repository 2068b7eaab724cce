/*
 * Turns a parameter's JSON description into an immutable ParamInfo, filling every absent field
 * with a fallback so callers get no nulls.
 */
package app.concat.editor.api

import org.json.JSONObject

/**
 * Schema for a single parameter, parsed from its JSON description.
 */
data class ParamInfo(
    val key: String,
    val label: String,
    /** "bool", "int", "float", or "enum" */
    val type: String,
    val min: Double,
    val max: Double,
    val default: Double,
    val step: Double,
    val unit: String,
    val values: List<Double>,
    val labels: List<String>
) {
    /** True for the types that can be rendered as a slider. */
    val sliderable: Boolean get() = type == "float" || type == "int" || type == "bool" || type == "enum"

    companion object {
        /**
         * Missing keys fall back per field; for example {"key":"gain"} gives label "gain", type
         * "float", range 0..1, default 0, step 0 and unit "".
         */
        fun from(json: JSONObject): ParamInfo {
            // A missing or non-array "values" entry yields an empty list; elements are read by
            // index with optDouble.
            val vs = json.optJSONArray("values")
            // Labels are read the same way, and the code does not require them to match values in
            // length.
            val ls = json.optJSONArray("labels")
            return ParamInfo(
                key = json.optString("key"),
                label = json.optString("label").ifBlank { json.optString("key") },
                type = json.optString("type", "float"),
                min = json.optDouble("min", 0.0),
                max = json.optDouble("max", 1.0),
                default = json.optDouble("default", 0.0),
                step = json.optDouble("step", 0.0),
                unit = json.optString("unit"),
                values = vs?.let { a -> (0 until a.length()).map { a.optDouble(it) } } ?: emptyList(),
                labels = ls?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
            )
        }
    }
}
