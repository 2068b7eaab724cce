/*
 * Fetches the host's package catalogue through the app's API and exposes it as observable UI
 * state. load runs the request in the view model's scope and either replaces the state on success
 * or records an error, which lets a later load retry. find searches whichever list the state
 * currently holds.
 */
package app.concat.editor.ui.editor

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.concat.editor.R
import app.concat.editor.api.ConcatApi
import app.concat.editor.api.PackageInfo
import app.concat.editor.concat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the host's package catalogue for the editor. The catalogue is
 * fetched lazily, the first time [load] is called.
 */
class CatalogueViewModel(application: Application) : AndroidViewModel(application) {

    private val api: ConcatApi = application.concat.api

    private val _ui = MutableStateFlow(CatalogueUi())
    val ui: StateFlow<CatalogueUi> = _ui

    /**
     * Fetch the catalogue if we haven't already, or retry after a failed
     * fetch. On failure the error message (or a fallback string) is stored
     * in the state.
     */
    fun load() {
        // Skips only after a successful fetch; a stored error lets the next call fetch again.
        if (_ui.value.loaded && _ui.value.error == null) return
        viewModelScope.launch {
            try {
                val list = api.catalogue()
                _ui.update { CatalogueUi(packages = list, loaded = true) }
            } catch (e: CancellationException) {
                // Rethrows cancellation so the coroutine stops when the scope ends, rather than
                // recording it as a load error.
                throw e
            } catch (e: Exception) {
                _ui.update {
                    // Keeps the previously held packages and only adds the error.
                    it.copy(
                        loaded = true,
                        error = e.message
                            ?: getApplication<Application>().getString(R.string.phoneCatalogue_didNotLoad),
                    )
                }
            }
        }
    }

    /**
     * Return the catalogue [PackageInfo] for [id], or null when the host
     * doesn't serve that piece.
     */
    fun find(id: String): PackageInfo? {
        // Returns the first match if ids repeat.
        return _ui.value.packages.firstOrNull { it.id == id }
    }
}
