/*
 * Backs the settings screen with the application's shared model store and the engine version. The
 * version is held in a state flow that starts at null. It also reports whether the engine is a
 * fake. Calling load refreshes the models and fetches the version asynchronously in
 * viewModelScope.
 */
package app.concat.editor.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.concat.editor.concat
import app.concat.editor.api.VersionInfo
import app.concat.editor.models.ModelStore
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * State for the settings screen: the [app.concat.editor.models.ModelStore], the engine
 * version, and whether the engine is a fake.
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val concat = application.concat
    val models: ModelStore = concat.models

    private val _version = MutableStateFlow<VersionInfo?>(null)
    val version: StateFlow<VersionInfo?> = _version

    /** True when the API's engine is a fake. */
    val fake: Boolean get() = concat.api.engine.isFake

    fun load() {
        models.refresh()
        viewModelScope.launch {
            // Any exception leaves the version null, which is the same value as not yet loaded. So
            // the screen cannot tell a failed fetch from a pending one.
            _version.value = try {
                concat.api.version()
            } catch (e: Exception) {
                null
            }
        }
    }
}
