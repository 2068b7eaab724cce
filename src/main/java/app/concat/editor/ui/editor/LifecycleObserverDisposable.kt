/*
 * Pairs one lifecycle with one observer, so disposing this result detaches exactly that observer.
 */
package app.concat.editor.ui.editor

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * A [DisposableEffectResult] that removes its observer from the lifecycle again.
 */
internal class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or restarts for new keys.
     */
    override fun dispose() = lifecycle.removeObserver(observer)
}
