/*
 * The cover tool panel: the current cover picture beside three choices. This frame takes the frame
 * under the playhead, from photos opens the picker the caller holds, and reset goes back to the
 * default cover; reset shows only while a cover is set.
 */
package app.concat.editor.ui.editor

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.concat.editor.R
import app.concat.editor.ui.components.ConcatIcon
import app.concat.editor.ui.components.GhostButton
import app.concat.editor.ui.components.ToolPanel
import app.concat.editor.ui.icons.ConcatIcons
import app.concat.editor.ui.theme.ConcatColors
import app.concat.editor.ui.theme.Radii
import app.concat.editor.ui.theme.Spacing

/** [currentCover] is the cover as it stands, or null while none has been drawn yet. */
@Composable
fun CoverPanel(
    currentCover: Bitmap?,
    hasCover: Boolean,
    onUseFrame: () -> Unit,
    onPickImage: () -> Unit,
    onRemove: () -> Unit,
    onClose: () -> Unit,
) {
    ToolPanel(stringResource(R.string.phoneCover_title), onClose = onClose, onDone = onClose) {
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.md), verticalAlignment = Alignment.CenterVertically) {
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.size(88.dp).clip(RoundedCornerShape(Radii.md)).background(ConcatColors.raised),
            ) {
                if (currentCover != null) {
                    Image(
                        currentCover.asImageBitmap(),
                        contentDescription = stringResource(R.string.phoneCover_image),
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(88.dp),
                    )
                } else {
                    ConcatIcon(ConcatIcons.image, color = ConcatColors.fgDim)
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                GhostButton(stringResource(R.string.phoneCover_thisFrame), onUseFrame, icon = ConcatIcons.film)
                GhostButton(stringResource(R.string.phoneCover_fromPhotos), onPickImage, icon = ConcatIcons.image)
                if (hasCover) GhostButton(stringResource(R.string.phoneCommon_reset), onRemove)
            }
        }
    }
}
