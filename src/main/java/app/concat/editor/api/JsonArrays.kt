/*
 * Lists a JSON array's object elements in order, skipping non-object entries.
 */
package app.concat.editor.api

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }
