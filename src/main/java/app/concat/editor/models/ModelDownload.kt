/*
 * Holds one download's progress and turns it into a bar fraction.
 */
package app.concat.editor.models

/** A model download in flight: bytes so far, the total, and whether it's now
 *  unpacking rather than still pulling bytes. */
data class ModelDownload(val received: Long, val total: Long, val unpacking: Boolean) {
    /**
     * Clamped to 0..1 and 0 while total is unknown, e.g. 150 of 100 gives 1f and 50 of 0 gives 0f.
     */
    val fraction: Float
        get() = if (total > 0) (received.toFloat() / total).coerceIn(0f, 1f) else 0f
}
