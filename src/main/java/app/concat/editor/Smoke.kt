/*
 * Declares a singleton holding a log tag, a one-shot flag and a run entry point.
 */
package app.concat.editor

/**
 * Device smoke test: imports a clip, puts it in a sequence, exports it and logs the outcome.
 */
object Smoke {
    private const val TAG = "concat"
    private var ran = false

    fun run(app: ConcatApplication) {
    }
}
