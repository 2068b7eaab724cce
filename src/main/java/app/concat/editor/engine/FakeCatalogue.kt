/*
 * Holds a fixed, in-memory list of plugin descriptions in the JSON shape the fake engine answers
 * with, and serves filtered copies of it. param and pkg build the JSON for one parameter and for
 * one package. The list is built lazily on first use. list filters it by kind, sorts it by id and
 * deep-copies each entry.
 */
package app.concat.editor.engine

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The plugin catalogue the fake engine answers with. */
internal object FakeCatalogue {
    /**
     * Builds one parameter description. Every parameter is marked animatable and gets empty values
     * and labels arrays. step defaults to 0.0, unit to empty and type to float, so only pixelate's
     * size is an int here.
     */
    private fun param(
        key: String,
        label: String,
        min: Double,
        max: Double,
        default: Double,
        step: Double = 0.0,
        unit: String = "",
        type: String = "float",
    ) = JSONObject()
        .put("key", key)
        .put("label", label)
        .put("type", type)
        .put("min", min)
        .put("max", max)
        .put("default", default)
        .put("step", step)
        .put("unit", unit)
        .put("animate", true)
        .put("values", JSONArray())
        .put("labels", JSONArray())

    /**
     * Builds one package description. Its intensity field names the key of the first parameter, or
     * JSON null when there are none. For example, glow gives strength, while cross-fade and
     * dip-black give null.
     */
    private fun pkg(
        id: String,
        name: String,
        kind: String,
        category: String,
        description: String,
        vararg params: JSONObject,
    ) = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("kind", kind)
        .put("category", category)
        .put("description", description)
        .put("intensity", params.firstOrNull()?.getString("key") ?: JSONObject.NULL)
        .put("params", JSONArray(params.toList()))

    /**
     * Built once, on first access through list, and kept for the object's lifetime; callers only
     * ever get copies of its entries.
     */
    private val all: List<JSONObject> by lazy {
        // Grouped here for reading only; list re-sorts by id, so this order never reaches callers.
        listOf(
            // Effects — over the picture.
            pkg(
                "concat.blur", "Blur", "effect", "Blur",
                "Softens the picture.",
                param("radius", "Radius", 0.0, 50.0, 8.0, step = 1.0, unit = "px"),
            ),
            pkg(
                "concat.zoom-blur", "Zoom blur", "effect", "Blur",
                "Streaks out from the centre.",
                param("amount", "Amount", 0.0, 1.0, 0.4),
            ),
            pkg(
                "concat.glow", "Glow", "effect", "Light",
                "A bloom around bright parts.",
                param("strength", "Strength", 0.0, 2.0, 0.8),
                param("threshold", "Threshold", 0.0, 1.0, 0.6),
            ),
            pkg(
                "concat.vignette", "Vignette", "effect", "Light",
                "Darkens the corners.",
                param("amount", "Amount", 0.0, 1.0, 0.5),
                param("softness", "Softness", 0.0, 1.0, 0.5),
            ),
            pkg(
                "concat.shake", "Shake", "effect", "Motion",
                "A hand-held wobble.",
                param("strength", "Strength", 0.0, 1.0, 0.3),
                param("speed", "Speed", 0.1, 10.0, 2.0, step = 0.1, unit = "Hz"),
            ),
            pkg(
                "concat.pixelate", "Pixelate", "effect", "Stylize",
                "Big square pixels.",
                param("size", "Size", 1.0, 100.0, 12.0, step = 1.0, unit = "px", type = "int"),
            ),
            // Filters — colour and grade.
            pkg(
                "concat.warm", "Warm", "filter", "Colour",
                "A golden cast.",
                param("intensity", "Intensity", 0.0, 1.0, 0.7),
            ),
            pkg(
                "concat.cool", "Cool", "filter", "Colour",
                "A blue cast.",
                param("intensity", "Intensity", 0.0, 1.0, 0.7),
            ),
            pkg(
                "concat.mono", "Mono", "filter", "Black and white",
                "No colour.",
                param("intensity", "Intensity", 0.0, 1.0, 1.0),
            ),
            pkg(
                "concat.noir", "Noir", "filter", "Black and white",
                "Hard contrast, no colour.",
                param("intensity", "Intensity", 0.0, 1.0, 1.0),
            ),
            pkg(
                "concat.vintage", "Vintage", "filter", "Film",
                "Faded, warm film.",
                param("intensity", "Intensity", 0.0, 1.0, 0.8),
            ),
            // Audio — heard, not seen.
            pkg(
                "concat.echo", "Echo", "audio", "Space",
                "Repeats the sound.",
                param("delay", "Delay", 0.05, 1.0, 0.3, step = 0.01, unit = "s"),
                param("feedback", "Feedback", 0.0, 0.9, 0.4),
            ),
            pkg(
                "concat.reverb", "Reverb", "audio", "Space",
                "A room around the sound.",
                param("mix", "Mix", 0.0, 1.0, 0.3),
            ),
            // Transitions — between two shots.
            pkg(
                "concat.cross-fade", "Cross fade", "transition", "Basic",
                "One picture dissolves into the next.",
            ),
            pkg(
                "concat.dip-black", "Dip to black", "transition", "Basic",
                "Down to black and back up.",
            ),
            pkg(
                "concat.push", "Push", "transition", "Slide",
                "The next shot pushes this one out.",
                param("angle", "Direction", 0.0, 360.0, 0.0, step = 90.0, unit = "°"),
            ),
            pkg(
                "concat.wipe", "Wipe", "transition", "Slide",
                "A line sweeps across.",
                param("softness", "Softness", 0.0, 1.0, 0.1),
            ),
            pkg(
                "concat.zoom", "Zoom", "transition", "Zoom",
                "Punches into the next shot.",
                param("amount", "Amount", 0.0, 1.0, 0.5),
            ),
        )
    }

    /**
     * getString throws JSONException when an entry lacks a string kind or id.
     */
    @Throws(JSONException::class)
    fun list(kind: String?): JSONArray {
        // A null kind keeps all eighteen entries, and any other kind must match exactly. For
        // example, transition yields five entries sorted by id: cross-fade, dip-black, push, wipe,
        // zoom.
        val packages =
            all
                .filter { kind == null || it.getString("kind") == kind }
                .sortedBy { it.getString("id") }
                // Copies, so a caller editing the list it was given cannot edit
                // the catalogue.
                .map { JSONObject(it.toString()) }
        // An unknown kind gives an empty array, not an error.
        return JSONArray(packages)
    }
}
