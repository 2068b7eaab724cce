/*
 * Runs ModelStore on the in-memory engine: refresh, wait for the first loaded state, then download
 * one model not yet present. Every state emitted during the download is recorded. The test checks
 * that some state showed bytes received, and that the store ends with the model downloaded and no
 * download entry left.
 */
package app.concat.editor.models

import android.content.Context
import app.concat.editor.api.ConcatApi
import app.concat.editor.engine.FakeEngineBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModelStoreTest {
    @Test
    fun downloadShowsProgressThenTheModelIsDownloaded() = runBlocking {
        val context: Context = RuntimeEnvironment.getApplication()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val store = ModelStore(context, ConcatApi(FakeEngineBridge(context)), scope)
        store.refresh()
        val info = withTimeout(30_000) { store.state.first { it.loaded } }.info
        // Transcription and speech models are searched together. first() throws when every sized
        // model is already downloaded.
        val model = (info.transcribers + info.speech).first { !it.downloaded && it.sizeBytes > 0 }
        val seen = mutableListOf<ModelsState>()
        // Unconfined starts the collector at once, so it is already recording when download is
        // called.
        val watch = launch(Dispatchers.Unconfined) { store.state.collect { seen += it } }
        store.download(model)
        withTimeout(30_000) {
            store.state.first { s -> (s.info.transcribers + s.info.speech).any { it.id == model.id && it.downloaded } }
        }
        watch.cancel()
        scope.cancel()
        // A model missing from `downloads` counts as zero bytes received.
        assertTrue(seen.any { (it.downloads[model.id]?.received ?: 0L) > 0L })
        assertTrue(store.state.value.downloads.isEmpty())
    }
}
