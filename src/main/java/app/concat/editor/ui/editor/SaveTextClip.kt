/*
 * Builds the text-panel save as JSON commands through the Commands helpers and runs them with
 * apply, which returns the resulting ProjectView. The branch is chosen by which of existing, lane
 * and captions are present. Only the add branch writes back into _ui.
 */
package app.concat.editor.ui.editor

import app.concat.editor.api.Clip
import app.concat.editor.api.Commands
import app.concat.editor.api.ProjectView
import app.concat.editor.api.Track
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Writes the text panel back. An existing clip with a lane and
 * captions gets its text updated together with the lane's caption
 * style in one batch; an existing clip alone gets its text updated;
 * with no clip a new text clip is added at the current position and
 * it is selected in the UI state as [EditorUi.selected].
 */
internal suspend fun EditorViewModel.saveTextClip(
    existing: Clip?,
    lane: Track?,
    captions: JSONObject?,
    content: String,
    fontSize: Double,
    color: String,
    fontWeight: Double?,
): ProjectView {
    // All three must be non-null. A clip with a lane but no captions falls through to the plain
    // text update below.
    if (existing != null && lane != null && captions != null) {
        // The clip's current text object is handed in as base, next to the panel's new values.
        val textSpec = JSONObject().put(
            "text",
            Commands.textStyle(
                content = content,
                fontSize = fontSize,
                color = color,
                base = existing.text,
                fontWeight = fontWeight,
            ),
        )
        val body = Commands.updateClip(existing.id, textSpec)
        // Content is empty because this builds the lane's caption style, not clip text. If
        // captions has no "style" object, optJSONObject gives null as base.
        val style = Commands.textStyle(
            content = "",
            fontSize = fontSize,
            color = color,
            base = captions.optJSONObject("style"),
            fontWeight = fontWeight,
        )
        // Reparsing the string makes a new object, so the put does not change the caller's
        // captions.
        val whole = JSONObject(captions.toString()).put("style", style)
        // Both commands go out in one apply call, with the clip update listed before the caption
        // look.
        return apply(Commands.batch(listOf(body, Commands.setCaptionLook(lane.id, whole))))
    }
    if (existing != null) {
        val text = JSONObject().put(
            "text",
            Commands.textStyle(
                content = content,
                fontSize = fontSize,
                color = color,
                base = existing.text,
                fontWeight = fontWeight,
            ),
        )
        return apply(Commands.updateClip(existing.id, text))
    }
    val text = Commands.textStyle(
        content = content,
        fontSize = fontSize,
        color = color,
        fontWeight = fontWeight,
    )
    // The new clip is placed at the UI state's position as it stands when saving.
    val view = apply(Commands.addTextClip(start = _ui.value.position, style = text))
    // Select the new clip in the UI state.
    view.createdId?.let { id -> _ui.update { it.copy(selected = id) } }
    return view
}
