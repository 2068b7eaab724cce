/*
 * Builds app-wide services lazily around one engine bridge, reachable from any Context through the
 * concat extension. The engine is created once, on first use of api or engineFailure. Exports,
 * models and media all take api, so if engine creation failed, every one of them fails as well.
 */
package app.concat.editor

import android.app.Application
import android.content.Context
import app.concat.editor.api.ConcatApi
import app.concat.editor.engine.EngineBridge
import app.concat.editor.engine.EngineFactory
import app.concat.editor.export.ExportManager
import app.concat.editor.media.MediaCache
import app.concat.editor.models.ModelStore
import app.concat.editor.ui.settings.AppLanguage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Process-scoped container for app-wide singletons: the engine bridge and the
 * services built on top of it, plus the app's storage directories.
 */
class ConcatApplication : Application() {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings in the scope
     * shared by exports, models and media.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Result of creating the engine; a failure is kept so `api` can rethrow it. */
    private val engine: Result<EngineBridge> by lazy {
        runCatching { EngineFactory.create(this) }
    }
    /**
     * Reading this triggers engine creation; null means the engine was created.
     */
    val engineFailure: Throwable? get() = engine.exceptionOrNull()

    /**
     * A lazy whose initializer throws retries on the next access, but engine keeps its cached
     * Result, so each access rethrows the same creation error.
     */
    val api: ConcatApi by lazy { ConcatApi(engine.getOrThrow()) }
    val exports: ExportManager by lazy { ExportManager(this, api, scope) }
    val models: ModelStore by lazy { ModelStore(this, api, scope) }

    /** App-private media directory, created on access. */
    val mediaDir: File
        get() = File(filesDir, "media").apply { mkdirs() }

    /** Project directory in external app storage, falling back to internal storage; created on access. */
    val projectsDir: File
        get() = File(getExternalFilesDir(null) ?: filesDir, "Concat").apply { mkdirs() }

    val media: MediaCache by lazy { MediaCache(api, scope) }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLanguage.wrap(base))
    }
}

/**
 * The cast throws if the application context is not a ConcatApplication.
 */
val Context.concat: ConcatApplication
    get() = applicationContext as ConcatApplication
