/*
 * Releases the preview bridge passed in, leaving view model state untouched.
 */
package app.concat.editor.ui.editor

import app.concat.editor.engine.PreviewBridge

internal fun releaseBridge(shown: PreviewBridge) {
  shown.release()
}
