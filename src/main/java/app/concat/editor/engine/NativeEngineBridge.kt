/*
 * Connects the app to the native editor core. It initialises ConcatNative, builds an EditorApi
 * rooted in a directory under filesDir, and forwards the core's JSON events into a shared flow.
 * Requests and preview creation pass straight through to the core.
 */
package app.concat.editor.engine

import android.content.Context
import app.concat.editor.ConcatNative
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import uniffi.concat_mobile.ApiEvents
import uniffi.concat_mobile.EditorApi
import uniffi.concat_mobile.KeepAwake
import uniffi.concat_mobile.setKeepAwake
import java.io.File

/** The real backend, backed by the native editor core. */
class NativeEngineBridge(context: Context) : EngineBridge {
    /**
     * With DROP_OLDEST, tryEmit always succeeds, so the native callback never waits; once the 256
     * spare slots are full, slow collectors lose the oldest events.
     */
    private val flow = MutableSharedFlow<String>(
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val events: SharedFlow<String> = flow
    override val isFake = false

    private val api: EditorApi
    private val phoneVoice: AndroidPhoneVoice

    init {
        // Runs before the EditorApi is created.
        ConcatNative.init(context.applicationContext, context.filesDir.absolutePath)
        // mkdirs makes sure the directory exists; the same path is passed as both EditorApi
        // arguments.
        val docs = File(context.filesDir, "app.concat.editor").apply { mkdirs() }.absolutePath
        api = EditorApi(
            docs,
            docs,
            object : ApiEvents {
                override fun event(json: String) {
                    flow.tryEmit(json)
                }
            }
        )
        phoneVoice = AndroidPhoneVoice(context)
        // The engine asks the host to stay awake; the request is mirrored into
        // Wakefulness.
        setKeepAwake(object : KeepAwake {
            override fun stayAwake(on: Boolean) {
                // Each stay-awake request from the core overwrites Wakefulness.held.
                Wakefulness.held.value = on
            }
        })
    }

    override fun call(request: String): String = api.call(request)

    override fun preview(projectPath: String): PreviewBridge =
        NativePreview(api.preview(projectPath))
}
