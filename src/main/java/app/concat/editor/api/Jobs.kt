package app.concat.editor.api

import org.json.JSONObject

/** Хелпери job-подій (`{job, error?:{message,code?}}`). */
internal fun JSONObject.errorMessage(fallback: String): String =
    optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() } ?: fallback

/**
 * Чи job скасована (`error.code == "cancelled"`).
 */
internal fun JSONObject.wasCancelled(): Boolean =
    optJSONObject("error")?.optString("code") == "cancelled"
