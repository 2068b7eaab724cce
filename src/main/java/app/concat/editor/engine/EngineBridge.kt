package app.concat.editor.engine

import kotlinx.coroutines.flow.SharedFlow
import org.json.JSONException

/** The device side of the engine. */
interface EngineBridge {
    /** True when no native engine stands behind this interface. */
    val isFake: Boolean

    /**
     * Send one protocol request (a JSON object) and return the response (a JSON
     * object).
     */
    @Throws(JSONException::class)
    fun call(request: String): String

    /** Opens a preview of the project at [projectPath]. */
    fun preview(projectPath: String): PreviewBridge

    /** Events the engine produces on its own. */
    val events: SharedFlow<String>
}
