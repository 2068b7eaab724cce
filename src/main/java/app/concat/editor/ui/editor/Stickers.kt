/*
 * Renders the sticker picker, a panel that lists shape stickers as tappable cards, each with a
 * stroked icon and a localized name. Each sticker id is looked up in LOOKS for both its label and
 * its icon path. StickersPanel lays out the cards, StickerCard parses and scales each icon, and
 * stickerName supplies the text for both the visible caption and the click accessibility label.
 * Ids missing from LOOKS still appear, with an empty icon tile and the raw id as their name.
 */
package app.concat.editor.ui.editor

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.concat.editor.R
import app.concat.editor.api.ShapeCard
import app.concat.editor.ui.components.PanelLabel
import app.concat.editor.ui.components.ToolPanel
import app.concat.editor.ui.theme.ConcatColors
import app.concat.editor.ui.theme.ConcatType
import app.concat.editor.ui.theme.Radii
import app.concat.editor.ui.theme.Spacing

/**
 * A shape sticker's label and its icon as an SVG path on a 24x24 grid, keyed by the sticker id.
 */
private data class CardLook(@param:StringRes val label: Int, val path: String)

/**
 * Maps sticker id to look, so keys must match ShapeCard.id exactly. An id not listed here gets no
 * icon and shows its id as its name. Open paths such as line and arrow work because icons are only
 * ever drawn as strokes, never filled.
 */
private val LOOKS: Map<String, CardLook> = mapOf(
    "square" to CardLook(R.string.mediaPane_shapeSquare, "M4 4h16v16H4z"),
    "rounded" to CardLook(
        R.string.mediaPane_shapeRounded,
        "M4 9a5 5 0 0 1 5-5h6a5 5 0 0 1 5 5v6a5 5 0 0 1-5 5H9a5 5 0 0 1-5-5z",
    ),
    "circle" to CardLook(R.string.mediaPane_shapeCircle, "M2 12a10 10 0 1 0 20 0a10 10 0 1 0 -20 0"),
    "ring" to CardLook(
        R.string.mediaPane_shapeRing,
        "M2 12a10 10 0 1 0 20 0a10 10 0 1 0 -20 0 M7 12a5 5 0 1 0 10 0a5 5 0 1 0 -10 0",
    ),
    "triangle" to CardLook(R.string.mediaPane_shapeTriangle, "M12 4l9 16H3z"),
    "pentagon" to CardLook(R.string.mediaPane_shapePentagon, "M12 2.5l9.5 6.9-3.6 11.1H6.1L2.5 9.4z"),
    "polygon" to CardLook(R.string.mediaPane_shapeHexagon, "M12 2l8.66 5v10L12 22l-8.66-5V7z"),
    "star" to CardLook(
        R.string.mediaPane_shapeStar,
        "M12 2l3.09 6.26L22 9.27l-5 4.87 1.18 6.88L12 17.77l-6.18 3.25L7 14.14 2 9.27l6.91-1.01z",
    ),
    "heart" to CardLook(
        R.string.mediaPane_shapeHeart,
        "M12 20s-8-4.5-8-11a4.5 4.5 0 0 1 8-2.8A4.5 4.5 0 0 1 20 9c0 6.5-8 11-8 11z",
    ),
    "pill" to CardLook(R.string.mediaPane_shapePill, "M8 8h8a4 4 0 0 1 0 8H8a4 4 0 0 1 0-8z"),
    "parallelogram" to CardLook(
        R.string.mediaPane_shapeParallelogram,
        "M8 5h13l-5 14H3z",
    ),
    "trapezoid" to CardLook(R.string.mediaPane_shapeTrapezoid, "M8 5h8l5 14H3z"),
    "line" to CardLook(R.string.mediaPane_shapeLine, "M3 12h18"),
    "arrow" to CardLook(R.string.mediaPane_shapeArrow, "M3 12h18 M15 6l6 6-6 6"),
    "double-arrow" to CardLook(R.string.mediaPane_shapeDoubleArrow, "M3 12h18 M9 6l-6 6 6 6 M15 6l6 6-6 6"),
)

/**
 * The stickers pane: a horizontally scrolling row of sticker cards. Tapping a sticker calls
 * [onPick]; [onClose] closes the panel.
 */
@Composable
fun StickersPanel(cards: List<ShapeCard>, onPick: (ShapeCard) -> Unit, onClose: () -> Unit) {
    // onDone and onClose both just close the panel. Choosing a sticker goes only through onPick.
    ToolPanel(
        title = stringResource(R.string.mediaPane_stickers),
        onDone = onClose,
        onClose = onClose,
    ) {
        // An empty list shows a message instead of an empty scrolling row.
        if (cards.isEmpty()) {
            PanelLabel(text = stringResource(R.string.phoneStickers_none))
        } else {
            // Ids double as item keys, and lazy lists reject duplicate keys, so one list must not
            // hold two cards with the same id.
            LazyRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                // Key each sticker by its id so items keep their identity when the list changes.
                items(cards.size, key = { index -> cards[index].id }) { index ->
                    val card = cards[index]
                    // The lambda captures this card, so onPick receives the tapped card itself
                    // rather than an index that could shift when the list changes.
                    StickerCard(card = card, onClick = { onPick(card) })
                }
            }
        }
    }
}

/**
 * One card, 64dp wide, with the icon on a 52dp tile above a one-line caption.
 */
@Composable
private fun StickerCard(card: ShapeCard, onClick: () -> Unit) {
    val look = LOOKS[card.id]
    // Parsing runs once per id and is reused across recompositions. When the id has no look, path
    // stays null and the tile is left blank.
    val path = remember(card.id) { look?.let { PathParser().parsePathString(it.path).toPath() } }
    // Read once so the icon and the caption share the same color.
    val fg = ConcatColors.fg
    // The click label formats the add-sticker string with the same name as the caption, so screen
    // readers announce which sticker a tap adds.
    Column(
        modifier = Modifier
            .width(64.dp)
            .clip(RoundedCornerShape(Radii.md))
            .clickable(
                onClickLabel = stringResource(R.string.phoneStickers_add, stickerName(LocalContext.current, card)),
                onClick = onClick,
            )
            .padding(Spacing.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(Radii.sm))
                .background(ConcatColors.raised),
            contentAlignment = Alignment.Center,
        ) {
            if (path != null) {
                // The canvas exists only for known ids, so unknown stickers draw nothing.
                Canvas(modifier = Modifier.size(30.dp)) {
                    // The icon paths are drawn on a 24x24 grid; scale them to the canvas.
                    val sx = size.width / 24f
                    // Example: at density 2 the 30dp canvas is 60px wide, so sx is 2.5 and a point
                    // at x=24 lands on the right edge at 60px.
                    val sy = size.height / 24f
                    // The scale applies to the stroke as well, so the 1.8-unit width becomes 4.5px
                    // in the example above and stays proportional at any density.
                    withTransform({ scale(sx, sy, Offset.Zero) }) {
                        drawPath(
                            path,
                            color = fg,
                            style = Stroke(width = 1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                        )
                    }
                }
            }
        }
        // Capped at one line so a long name cannot make one card taller than its neighbours.
        Text(
            text = stickerName(LocalContext.current, card),
            modifier = Modifier.padding(top = Spacing.xs),
            style = ConcatType.caption,
            color = fg,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

/**
 * Turns a sticker into display text: the localized label from LOOKS when the id is known,
 * otherwise the id itself. Both the caption and the click label use it.
 */
fun stickerName(context: Context, card: ShapeCard): String {
    val resId = LOOKS[card.id]?.label
    return if (resId != null) context.getString(resId) else card.id
}
