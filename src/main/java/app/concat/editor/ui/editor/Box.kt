/*
 * Hit-tests and outlines a rotated rectangle. A point is rotated back about the centre into the
 * box's own frame and compared against its half-extents. Corners are built the other way, by
 * rotating local half-extent offsets forward and adding the centre.
 */
package app.concat.editor.ui.editor

import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** A rotated box — centre, size, rotation in degrees. */
internal class Box(
    val centre: Offset,
    val width: Float,
    val height: Float,
    /** Rotation in degrees. */
    val degrees: Float,
    /** The anchor point (defaults to centre). */
    val anchor: Offset = centre,
) {
    /** Whether a point falls inside the box, widened by [slack] on each side. */
    fun contains(point: Offset, slack: Float = 0f): Boolean {
        val local = unrotate(point)
        // For example, with width 100 and slack 4, a local x of 53 passes and 55 fails.
        return abs(local.x) <= width / 2 + slack && abs(local.y) <= height / 2 + slack
    }

    /** The point mapped into the box's unrotated frame. */
    fun unrotate(point: Offset): Offset {
        val d = point - centre
        // The negated angle undoes the rotation in corner, so unrotate(corner(1f, 1f)) gives
        // (width/2, height/2).
        val theta = -degrees * PI.toFloat() / 180f
        return Offset(
            d.x * cos(theta) - d.y * sin(theta),
            d.x * sin(theta) + d.y * cos(theta),
        )
    }

    /** A corner for local +/-1 extents: (-1,-1) TL, (1,-1) TR, (1,1) BR, (-1,1) BL. */
    fun corner(sx: Float, sy: Float): Offset {
        val theta = degrees * PI.toFloat() / 180f
        val lx = sx * width / 2
        val ly = sy * height / 2
        return centre + Offset(
            lx * cos(theta) - ly * sin(theta),
            lx * sin(theta) + ly * cos(theta),
        )
    }

    /**
     * TL, TR, BR, BL order walks the outline clockwise on a y-down screen.
     */
    val corners: List<Offset>
        get() = listOf(corner(-1f, -1f), corner(1f, -1f), corner(1f, 1f), corner(-1f, 1f))
}
