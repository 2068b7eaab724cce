/*
 * Models the export flow as one of four states (idle, running with a stage and progress fraction,
 * done with an output file, or failed), so a `when` over them can be exhaustive.
 */
package app.concat.editor.export

import android.net.Uri
import java.io.File

/** What the export flow is doing. */
sealed interface ExportState {
  data object Idle : ExportState

  data class Running(
    val job: String,
    val title: String,
    val stage: String,
    val fraction: Float,
  ) : ExportState

  data class Done(
    val title: String,
    val file: File,
    val published: Uri?,
    val note: String?,
  ) : ExportState

  /**
   * Covers both errors and cancellation, which only the cancelled flag tells apart.
   */
  data class Failed(
    val title: String,
    val message: String,
    /** True when the job was cancelled. */
    val cancelled: Boolean,
  ) : ExportState
}
