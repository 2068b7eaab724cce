/*
 * Builds a read-only snapshot of the open project from JSON, with defaults for absent fields.
 */
package app.concat.editor.api

import org.json.JSONObject

/**
 * Minimal current-project snapshot.
 */
data class ProjectInfo(
    val path: String,
    val name: String,
    val width: Int,
    val height: Int,
    val rateNum: Long,
    val rateDen: Long,
    val openedAt: Long
) {
    companion object {
        /**
         * A frame rate defaults to 30/1; rateDen is raised to at least 1, so {"rateDen":0} still
         * gives 30/1 and never a zero divisor.
         */
        fun from(json: JSONObject) = ProjectInfo(
            path = json.optString("path"),
            name = json.optString("name"),
            width = json.optInt("width"),
            height = json.optInt("height"),
            rateNum = json.optLong("rateNum", 30),
            rateDen = json.optLong("rateDen", 1).coerceAtLeast(1L),
            openedAt = json.optLong("openedAt")
        )
    }
}
