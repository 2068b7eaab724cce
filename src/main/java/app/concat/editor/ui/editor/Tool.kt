package app.concat.editor.ui.editor

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One entry of the editor's tool rail: its icon, label, state and click action.
 */
internal class Tool(
    val icon: ImageVector,
    val label: String,
    val enabled: Boolean = true,
    val active: Boolean = false,
    val onClick: () -> Unit,
)
