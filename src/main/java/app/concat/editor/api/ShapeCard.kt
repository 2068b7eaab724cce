package app.concat.editor.api

import org.json.JSONObject

/** A shape's id together with its style object. */
data class ShapeCard(val id: String, val style: JSONObject)
