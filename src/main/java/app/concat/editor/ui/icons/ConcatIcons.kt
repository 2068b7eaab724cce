/*
 * Turns path layers into one black vector icon. Each layer's paint picks how it is drawn: a plain
 * fill, an even-odd fill, a translucent even-odd band, or a round-capped stroke. Its data string
 * is parsed as path nodes with addPathNodes.
 */
package app.concat.editor.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Builds a 24dp icon; the viewport is 15 when every layer is solid, 24 otherwise. */
private fun glyph(
    name: String,
    vararg layers: Layer,
): ImageVector {
    // An empty layer list also counts as all solid, because all returns true on empty input, so it
    // gets the 15 viewport.
    val viewport = if (layers.all { it.paint == Paint.Solid }) 15f else 24f
    val builder =
        ImageVector.Builder(name, 24.dp, 24.dp, viewport, viewport)
    layers.forEach { layer ->
        val paint = SolidColor(Color.Black)
        when (layer.paint) {
            Paint.Filled ->
                builder.addPath(pathData = addPathNodes(layer.data), fill = paint)
            Paint.Solid ->
                builder.addPath(
                    pathData = addPathNodes(layer.data),
                    fill = paint,
                    pathFillType = PathFillType.EvenOdd,
                )
            // Band draws like Solid, but at 0.45 alpha, so layers beneath it stay partly visible.
            Paint.Band ->
                builder.addPath(
                    pathData = addPathNodes(layer.data),
                    fill = paint,
                    pathFillType = PathFillType.EvenOdd,
                    fillAlpha = 0.45f,
                )
            // A stroked layer is never solid, so it always forces the 24 viewport; weight (default
            // 2) is measured in those 24 units.
            Paint.Stroked ->
                builder.addPath(
                    pathData = addPathNodes(layer.data),
                    stroke = paint,
                    strokeLineWidth = layer.weight,
                    strokeLineCap = StrokeCap.Round,
                    strokeLineJoin = StrokeJoin.Round,
                )
        }
    }
    return builder.build()
}

/**
 * The app's icons, each one solid placeholder shape on the 15 viewport; buttons that would show
 * an icon alone show their label beside it.
 */
object ConcatIcons {
    val arrowBack = glyph("arrowBack", Layer(Paint.Solid, "M1.5 7.5L7 2V5.5H13.5V9.5H7V13Z"))
    val bookmark = glyph("bookmark", Layer(Paint.Solid, "M3.5 1.5H11.5V13.5L7.5 10L3.5 13.5Z"))
    val check = glyph("check", Layer(Paint.Solid, "M1.5 8L3 6.5L6 9.5L12 3.5L13.5 5L6 12.5Z"))
    val chevronRight = glyph("chevronRight", Layer(Paint.Solid, "M4.5 3L6 1.5L12 7.5L6 13.5L4.5 12L9 7.5Z"))
    val close =
        glyph("close", Layer(Paint.Solid, "M3 1.5L7.5 6L12 1.5L13.5 3L9 7.5L13.5 12L12 13.5L7.5 9L3 13.5L1.5 12L6 7.5L1.5 3Z"))
    val copy = glyph("copy", Layer(Paint.Solid, "M1.5 4.5H4.5V1.5H13.5V10.5H10.5V13.5H1.5Z"))
    val download = glyph("download", Layer(Paint.Solid, "M6 1.5H9V6.5H12.5L7.5 11.5L2.5 6.5H6ZM2 12.5H13V14H2Z"))
    val edit = glyph("edit", Layer(Paint.Solid, "M10.5 1.5L13.5 4.5L5 13H2V10Z"))
    val eyeOff = glyph("eyeOff", Layer(Paint.Solid, "M1 7.5Q7.5 0.5 14 7.5Q7.5 14.5 1 7.5Z"))
    val film = glyph("film", Layer(Paint.Solid, "M3 1.5H12V13.5H3ZM4.5 3V5H6V3ZM4.5 10V12H6V10ZM9 3V5H10.5V3ZM9 10V12H10.5V10Z"))
    val filter = glyph("filter", Layer(Paint.Solid, "M1.5 2H13.5L9 8V13L6 11.5V8Z"))
    val image = glyph("image", Layer(Paint.Solid, "M1 12.5L5.5 4.5L9 10.5L11 8L14 12.5Z"))
    val more = glyph("more", Layer(Paint.Solid, "M6 1.5H9V4.5H6ZM6 6H9V9H6ZM6 10.5H9V13.5H6Z"))
    val music = glyph("music", Layer(Paint.Solid, "M5 2H13V4.5H7.5V13.5H2.5V9.5H5Z"))
    val plus = glyph("plus", Layer(Paint.Solid, "M6 1.5H9V6H13.5V9H9V13.5H6V9H1.5V6H6Z"))
    val rotate = glyph("rotate", Layer(Paint.Solid, "M7.5 7.5V1.5A6 6 0 1 1 1.5 7.5Z"))
    val rows = glyph("rows", Layer(Paint.Solid, "M1.5 2.5H13.5V4.5H1.5ZM1.5 6.5H13.5V8.5H1.5ZM1.5 10.5H9.5V12.5H1.5Z"))
    val search =
        glyph("search", Layer(Paint.Solid, "M1.5 6.5A5 5 0 1 1 11.5 6.5A5 5 0 1 1 1.5 6.5ZM3.5 6.5A3 3 0 1 0 9.5 6.5A3 3 0 1 0 3.5 6.5ZM10 11L11 10L14 13L13 14Z"))
    val shapes = glyph("shapes", Layer(Paint.Solid, "M1.5 8.5H7.5V14.5H1.5ZM7 5A3.5 3.5 0 1 1 14 5A3.5 3.5 0 1 1 7 5Z"))
    val slot = glyph("slot", Layer(Paint.Solid, "M1.5 1.5H13.5V13.5H1.5ZM3.5 3.5V11.5H11.5V3.5Z"))
    val sparkle = glyph("sparkle", Layer(Paint.Solid, "M7.5 1L9 6L14 7.5L9 9L7.5 14L6 9L1 7.5L6 6Z"))
    val textMark = glyph("textMark", Layer(Paint.Solid, "M2 2H13V5H9V13.5H6V5H2Z"))
    val transition = glyph("transition", Layer(Paint.Solid, "M1.5 2L7.5 7.5L1.5 13ZM13.5 2L7.5 7.5L13.5 13Z"))
    val trash = glyph("trash", Layer(Paint.Solid, "M5.5 1.5H9.5V3H5.5ZM2 3H13V4.5H2ZM3.5 5.5H11.5L10.5 13.5H4.5Z"))
    val volume = glyph("volume", Layer(Paint.Solid, "M1.5 5.5H4.5L8.5 2V13L4.5 9.5H1.5ZM10 5H11.5V10H10ZM12.5 3.5H14V11.5H12.5Z"))
    val volumeOff =
        glyph("volumeOff", Layer(Paint.Solid, "M1.5 5.5H4.5L8.5 2V13L4.5 9.5H1.5ZM9.5 6L10.5 5L12 6.5L13.5 5L14.5 6L13 7.5L14.5 9L13.5 10L12 8.5L10.5 10L9.5 9L11 7.5Z"))
    val waveform =
        glyph("waveform", Layer(Paint.Solid, "M1.5 6H3V9H1.5ZM4.5 3.5H6V11.5H4.5ZM7.5 1.5H9V13.5H7.5ZM10.5 4.5H12V10.5H10.5ZM13 6.5H14.5V8.5H13Z"))
}
