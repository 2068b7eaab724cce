/*
 * Runs one export at a time and keeps its state. start asks the engine for an export.run job,
 * writing into the app's Movies folder, and starts ExportService to show it; the job's events,
 * collected from the API at construction, move the state to Running, Done or Failed. A finished
 * file is published into the shared Movies collection, and shareIntent hands out the published
 * uri, or the app's own file through the FileProvider when publishing failed.
 */
package app.concat.editor.export

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.concat.editor.R
import app.concat.editor.api.ApiEvent
import app.concat.editor.api.ConcatApi
import java.io.File
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** The sizes on offer, by their short side. */
val EXPORT_SIDES = listOf(
    480 to "480p", 720 to "720p", 1080 to "1080p", 1440 to "2K", 2160 to "4K",
)

/** Common delivery rates. */
val EXPORT_RATES = listOf(24, 25, 30, 50, 60)

/** The app's one export at a time: starts it, follows its events, publishes the result. */
class ExportManager(internal val context: Context, private val api: ConcatApi, private val scope: CoroutineScope) {
    private val _state = MutableStateFlow<ExportState>(ExportState.Idle)
    val state: StateFlow<ExportState> = _state

    /** The settings of the last start, which the export sheet opens with. */
    var lastChoice = ExportChoice(1080, null, ExportQuality.Recommended)
        private set

    /** Orders start against the event handler, so no event slips between them. */
    private val lock = Mutex()

    /** Events that came while export.run had not yet answered with its job id. */
    private val early = ArrayList<ApiEvent>()

    init {
        // Undispatched, so the collector is subscribed before the first start can send a job:
        // the engine's events are not replayed to late collectors.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { api.events.collect(ExportEventCollector(this@ExportManager)) }
    }

    /** Start exporting [path] at [choice]'s size, rate and quality; the result is the job id. */
    suspend fun start(path: String, title: String, width: Int, height: Int, choice: ExportChoice): Result<String> {
        lock.withLock {
            if (_state.value is ExportState.Running) {
                return Result.failure(IllegalStateException(context.getString(R.string.phoneExport_alreadyRunning)))
            }
            // Running with no job yet: a second start is refused from here on.
            _state.value = ExportState.Running("", title, "starting", 0f)
            early.clear()
        }
        lastChoice = choice
        val (w, h) = sized(width, height, choice.shortSide)
        return try {
            val dir = (context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                ?: File(context.filesDir, Environment.DIRECTORY_MOVIES)).apply { mkdirs() }
            // The title with characters a file name can't hold replaced, plus the time, so runs
            // never overwrite each other.
            val output = File(dir, "${title.replace(Regex("[\\\\/:*?\"<>|]"), "_")}-${System.currentTimeMillis()}.mp4")
            val job = api.exportRun(path, output.absolutePath, w, h, choice.quality.crf, choice.quality.preset, choice.fps)
            lock.withLock {
                _state.value = ExportState.Running(job, title, "starting", 0f)
                for (event in early) follow(event)
                early.clear()
            }
            // The service shows whatever the state is now.
            ContextCompat.startForegroundService(context, Intent(context, ExportService::class.java))
            Result.success(job)
        } catch (e: Exception) {
            // Only the placeholder is undone; a job the engine has taken goes on.
            _state.update { if (it is ExportState.Running && it.job.isEmpty()) ExportState.Idle else it }
            if (e is CancellationException) throw e
            Log.w(TAG, "export.run failed", e)
            Result.failure(e)
        }
    }

    /** Ask the engine to stop the running job; it answers with a cancelled export.failed. */
    fun cancel() {
        val job = (_state.value as? ExportState.Running)?.job?.takeIf { it.isNotEmpty() } ?: return
        scope.launch {
            try {
                api.exportCancel(job)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "export.cancel failed", e)
            }
        }
    }

    /** Clear a finished or failed result; a running export is kept. */
    fun dismiss() = _state.update { if (it is ExportState.Running) it else ExportState.Idle }

    /** A chooser that sends the finished video. */
    fun shareIntent(done: ExportState.Done): Intent {
        val uri = done.published ?: FileProvider.getUriForFile(context, "${context.packageName}.files", done.file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("video/mp4")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The read grant reaches the chosen target through the ClipData.
        send.clipData = ClipData.newRawUri(done.title, uri)
        return Intent.createChooser(send, context.getString(R.string.phoneExport_shareVideo))
    }

    /** Follow one engine event; only the running job's events count. */
    internal suspend fun handle(event: ApiEvent) = lock.withLock { follow(event) }

    private suspend fun follow(event: ApiEvent) {
        val running = _state.value as? ExportState.Running ?: return
        // export.run has not answered yet; start replays the event once it has.
        if (running.job.isEmpty()) {
            early.add(event)
            return
        }
        if (event.job != running.job) return
        _state.value = when (event) {
            is ApiEvent.Progress -> running.copy(
                stage = event.stage,
                fraction = if (event.total > 0) (event.frame.toFloat() / event.total).coerceIn(0f, 1f) else 0f,
            )
            is ApiEvent.Analysing -> running.copy(stage = event.what, fraction = event.fraction.toFloat().coerceIn(0f, 1f))
            is ApiEvent.Done -> {
                val file = File(event.output)
                val (uri, note) = withContext(Dispatchers.IO) { publishOrFallback(file, running.title) }
                ExportState.Done(running.title, file, uri, note)
            }
            is ApiEvent.Failed -> ExportState.Failed(
                running.title,
                event.message.ifBlank { context.getString(R.string.phoneJobs_didNotWork) },
                event.code == "cancelled",
            )
        }
    }

    /** Copy [file] into the shared Movies collection, under Movies/Concat; throws when it can't. */
    internal fun publish(file: File, title: String): Uri {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
            put(MediaStore.Video.Media.TITLE, title)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            if (Build.VERSION.SDK_INT >= 29) {
                put(MediaStore.Video.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/Concat")
                // Hidden from other apps until the copy is complete.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
        }
        val collection = if (Build.VERSION.SDK_INT >= 29) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }
        val uri = resolver.insert(collection, values) ?: throw IOException("Movies would not take ${file.name}")
        try {
            val out = resolver.openOutputStream(uri) ?: throw IOException("could not write $uri")
            out.use { target -> file.inputStream().use { source -> source.copyTo(target, 1 shl 20) } }
            if (Build.VERSION.SDK_INT >= 29) {
                resolver.update(uri, ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }, null, null)
            }
        } catch (e: Exception) {
            // No half-written entry is left in the collection.
            resolver.delete(uri, null, null)
            throw e
        }
        return uri
    }

    companion object {
        private const val TAG = "concat-export"

        /** The output size for [shortSide]: the source's aspect kept, both sides even. */
        fun sized(width: Int, height: Int, shortSide: Int): Pair<Int, Int> {
            val scale = shortSide.toDouble() / minOf(width, height).coerceAtLeast(1)
            fun even(side: Int) = ((side * scale / 2).roundToInt() * 2).coerceAtLeast(2)
            return Pair(even(width), even(height))
        }
    }
}
