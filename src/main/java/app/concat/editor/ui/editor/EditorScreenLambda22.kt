package app.concat.editor.ui.editor

import androidx.compose.runtime.Composer

/**
 * Recomposition callback that re-invokes the shared composable with the captured arguments.
 */
internal fun editorScreenLambda22(
    firstValue: Double,
    secondValue: Double,
    firstFlag: Boolean,
    secondFlag: Boolean,
    thirdFlag: Boolean,
    optionalFlag: Boolean?,
    fourthFlag: Boolean,
    firstAction: () -> Unit,
    secondAction: () -> Unit,
    thirdAction: () -> Unit,
    fourthAction: () -> Unit,
    fifthAction: () -> Unit,
    changedFlags: Int,
    defaultFlags: Int,
): (Composer, Int) -> Unit = { composer, flags ->
    editorScreenLambda(
        firstValue, secondValue, firstFlag, secondFlag, thirdFlag, optionalFlag, fourthFlag,
        firstAction, secondAction, thirdAction, fourthAction, fifthAction,
        changedFlags, defaultFlags, composer, flags,
    )
}
