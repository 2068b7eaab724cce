/*
 * Formats a duration in seconds into three text forms for display.
 */
package app.concat.editor.ui

/**
 * Formats [seconds] as `mm:ss.ff`, where `ff` is the frame within the second
 * at [fps]. Negative times clamp to zero and fps to at least 1.
 */
fun timecode(seconds: Double, fps: Double): String {
    val whole = seconds.coerceAtLeast(0.0).toLong()
    // Frames are truncated: 2.5 s at 24 fps gives 12, so the result is "00:02.12".
    val frames = ((seconds.coerceAtLeast(0.0) - whole) * fps.coerceAtLeast(1.0)).toInt()
    return "%02d:%02d.%02d".format(whole / 60, whole % 60, frames)
}

fun shortTimecode(seconds: Double): String {
    val whole = seconds.coerceAtLeast(0.0).toLong()
    return "%02d:%02d".format(whole / 60, whole % 60)
}

/**
 * From 60 s up the label switches to minutes with zero-padded seconds: 65.5 gives "1:05.5", while
 * 42 gives "42.0s".
 */
fun secondsLabel(seconds: Double): String =
    if (seconds >= 60) "%d:%04.1f".format((seconds / 60).toInt(), seconds % 60) else "%.1fs".format(seconds)
