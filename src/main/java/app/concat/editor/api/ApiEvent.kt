/*
 * Turns an engine event's JSON text into a typed value, where parse reads the event field and maps
 * each known name onto one of four data classes that all carry the job id. The stabilize and
 * cutout progress events share Analysing and are told apart by its what string. Text that is not
 * valid JSON, or that names an unknown event, yields null, so callers can simply drop it.
 */
package app.concat.editor.api

import org.json.JSONObject

/**
 * An engine event, parsed from its JSON form. The represented events are progress,
 * cutout/stabilize analysis, done, and failed; other event types are ignored.
 */
sealed interface ApiEvent {
    val job: String

    data class Progress(
        override val job: String,
        val frame: Long,
        val total: Long,
        val stage: String,
    ) : ApiEvent

    data class Analysing(
        override val job: String,
        val what: String,
        val fraction: Double,
    ) : ApiEvent

    data class Done(
        override val job: String,
        val output: String,
        val width: Int,
        val height: Int,
    ) : ApiEvent

    data class Failed(
        override val job: String,
        val code: String,
        val message: String,
    ) : ApiEvent

    companion object {
        /** Parse one event payload, or null if it is not valid JSON or not a known event. */
        fun parse(text: String): ApiEvent? {
            val o =
                try {
                    JSONObject(text)
                } catch (e: Exception) {
                    return null
                }
            // optString returns an empty string when job is absent, so every parsed event has a
            // non-null job.
            val job = o.optString("job")
            // Missing numeric fields are not errors: optLong and optInt yield 0 and optDouble
            // yields NaN, so a progress event without total reports total 0.
            return when (o.optString("event")) {
                "export.progress" ->
                    Progress(
                        job,
                        o.optLong("frame"),
                        o.optLong("total"),
                        o.optString("stage"),
                    )
                "stabilize.progress" -> Analysing(job, "stabilize", o.optDouble("fraction"))
                "cutout.progress" -> Analysing(job, "cutout", o.optDouble("fraction"))
                "export.done" ->
                    Done(
                        job,
                        o.optString("output"),
                        o.optInt("width"),
                        o.optInt("height"),
                    )
                "export.failed" -> {
                    // A missing error object is replaced by an empty one, so code falls back to
                    // "failed" and message to an empty string.
                    val error = o.optJSONObject("error") ?: JSONObject()
                    Failed(job, error.optString("code", "failed"), error.optString("message"))
                }
                else -> null
            }
        }
    }
}
