package app.concat.editor.engine

import org.json.JSONArray
import org.json.JSONObject

/** The objects in this array, skipping entries that are not objects. */
internal fun JSONArray.objectsList(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
