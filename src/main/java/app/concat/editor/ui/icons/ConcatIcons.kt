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
