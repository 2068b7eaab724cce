/*
 * Lays out the preview area as a black surface sized to the project's aspect ratio within the
 * available box, stacking the video preview, an optional slower-preview note, an interactive clip
 * overlay and, while inlineEdit holds a clip id, an inline text editor. The shared inlineEdit
 * state drives the editing flow: starting an edit pauses playback and hides the overlay selection,
 * and finishing one saves the text and clears the state. The surrounding Box places its children
 * at the top start, in that order.
 */
package app.concat.editor.ui.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.concat.editor.R
import app.concat.editor.api.Clip
import app.concat.editor.api.ClipBounds
import app.concat.editor.api.ProjectView
import app.concat.editor.ui.components.AccentButton
import app.concat.editor.ui.theme.ConcatColors
import app.concat.editor.ui.theme.ConcatType
import app.concat.editor.ui.theme.Spacing
import org.json.JSONObject

/**
 * Holds values taken from the enclosing screen; inlineEdit and menu are shared mutable state that
 * this content both reads and writes.
 */
@Composable
internal fun BoxWithConstraintsScope.PreviewArea(
    view: ProjectView?,
    model: EditorViewModel,
    mainTrackId: String,
    ui: State<EditorUi>,
    inlineEdit: MutableState<String?>,
    menu: MutableState<Menu>,
) {
    val p: ProjectView = view ?: return
    // A non-positive height falls back to 0.5625 instead of dividing by zero; for
    // example, 1920 by 1080 gives about 1.778.
    val aspect: Float = if (p.height > 0) p.width.toFloat() / p.height.toFloat() else 0.5625f
    val maxW: Dp =
        maxWidth - 24.dp
    val maxH: Dp = maxHeight
    val (width: Dp, height: Dp) =
        if (maxW / maxH > aspect) Pair((aspect * maxH.value).dp, maxH) else Pair(maxW, (maxW.value / aspect).dp)
    val surface: Modifier = Modifier.size(width, height).background(Color.Black)

    // Children are placed at the top start, with constraints not passed on as
    // minimums.
    Box(surface) {
        // The Box scope is what gives children access to align inside this surface.
        PreviewSurface(model, Modifier.fillMaxSize())
        // The note appears at the bottom center only while previewSlower is set.
        if (ui.value.previewSlower) {
            SlowerPreviewNote(Modifier.align(Alignment.BottomCenter))
        }

        val position: Double = ui.value.position
        // No clip is shown as selected while a text clip is edited inline
        val overlaySelected: String? = if (inlineEdit.value != null) null else ui.value.selected
        val bounds: Map<String, ClipBounds> = ui.value.bounds

        PreviewOverlay(
            p,
            position,
            overlaySelected,
            mainTrackId,
            bounds,
            // Works the same way as the timeline's select callback: a non-null id also
            // resets the menu to Root.
            onSelect = { id: String? ->
                model.select(id)
                if (id != null) {
                    menu.value = Menu.Root
                }
            },
            // Unpacks a Placement into the separate scale, offset and rotation arguments
            // of setTransform.
            onCommit = { id: String, placement: Placement ->
                model.setTransform(id, placement.scale, placement.offsetX, placement.offsetY, placement.rotation)
            },
            // Pausing first keeps the preview still while typing; setting inlineEdit hides
            // the overlay selection and shows the editor on the next recomposition.
            onEditText = { id: String ->
                model.pause()
                inlineEdit.value = id
            },
            modifier = Modifier.testTag("preview"),
        )

        val editing: String? = inlineEdit.value
        if (editing != null) {
            // The editor appears only if the project still contains a clip with the edited
            // id.
            val clip: Clip? = p.clip(editing)
            if (clip != null) {
                // Keyed on both the clip and the model, so a new clip object rebuilds
                // onDone with that clip's current style values.
                val onDone = remember(clip, model) {
                    // Saving keeps the clip's existing style: fontSize and color come from
                    // its text object, default to 0.07 and "#ffffff" when missing or when
                    // text is null, and clearing inlineEdit then removes the editor.
                    { content: String ->
                        val text: JSONObject? = clip.text
                        val id = clip.id
                        val fontSize: Double = text?.optDouble("fontSize", 0.07) ?: 0.07
                        val color: String = text?.optString("color", "#ffffff") ?: "#ffffff"
                        model.saveText(id, content, fontSize, color)
                        inlineEdit.value = null
                    }
                }
                // Gets the same width and height as the surface, so it lines up with the
                // preview.
                InlineTextEditor(clip, width, height, onDone)
            }
        }
    }
}

/** A small label telling that the preview plays slower than the export will. */
@Composable
internal fun SlowerPreviewNote(modifier: Modifier = Modifier) {
    Text(
        stringResource(R.string.phoneEditor_slowerPreview),
        modifier
            .padding(Spacing.sm)
            .clip(RoundedCornerShape(6.dp))
            .background(Color.Black.copy(alpha = 0.6f))
            .padding(horizontal = Spacing.sm, vertical = Spacing.xxs),
        color = ConcatColors.fgMuted,
        style = ConcatType.caption,
    )
}

/**
 * A text field over the preview, [width] by [height], holding [clip]'s words; done (the button or
 * the keyboard's action) hands the words to [onDone].
 */
@Composable
internal fun InlineTextEditor(clip: Clip, width: Dp, height: Dp, onDone: (String) -> Unit) {
    var content by remember(clip.id) { mutableStateOf(clip.text?.optString("content") ?: clip.name) }
    val focus = remember { FocusRequester() }
    Column(
        Modifier.size(width, height).background(Color.Black.copy(alpha = 0.55f)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BasicTextField(
            content,
            { content = it },
            Modifier.fillMaxWidth().padding(Spacing.md).focusRequester(focus),
            textStyle = ConcatType.title.copy(color = Color.White, textAlign = TextAlign.Center),
            cursorBrush = SolidColor(ConcatColors.accent),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onDone(content) }),
        )
        AccentButton(stringResource(R.string.phoneCommon_done), { onDone(content) }, height = 32.dp)
    }
    LaunchedEffect(clip.id) { focus.requestFocus() }
}
