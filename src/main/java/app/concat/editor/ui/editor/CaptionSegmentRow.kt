/*
 * Lays out caption segments as lazy-list rows, pairing each segment's start timecode with a text
 * field, and routes every edit back to the view model by list position. So the model's segment
 * order must match items.
 */
package app.concat.editor.ui.editor

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.concat.editor.api.CaptionSegment
import app.concat.editor.api.ProjectView
import app.concat.editor.ui.Palette
import app.concat.editor.ui.timecode

/**
 * One transcript line per segment - a muted timecode, then an editable field that hands each
 * change back to [model] with the segment's index. Up to three lines, sentence-capitalized.
 */
internal fun LazyListScope.CaptionSegmentRow(
    items: List<CaptionSegment>,
    view: ProjectView?,
    model: CaptionsViewModel,
) {
    // The index i is the segment's position in items, which editSegment uses to find it. No key is given,
    // so rows are tracked by position.
    itemsIndexed(items) { i, seg ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // While view is null, the start is formatted against a 30 fps fallback.
            Text(
                timecode(seg.start, view?.fps ?: 30.0),
                color = Palette.muted,
                fontSize = 11.sp,
                modifier = Modifier.padding(end = 8.dp),
            )
            // The field shows seg.text, so typed text appears only after the model updates items.
            // The weight lets it fill whatever width the timecode leaves.
            OutlinedTextField(
                value = seg.text,
                onValueChange = CaptionsSheetEditSegment(model, i),
                maxLines = 3,
                keyboardOptions =
                    KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                modifier = Modifier.weight(1f),
            )
        }
    }
}
