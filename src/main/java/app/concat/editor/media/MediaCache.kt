/*
 * Serves filmstrip bitmaps and waveform peaks to the UI. `strip` and `peaks` answer at once from
 * cache, or with null or a coarser strip. A miss starts a background fetch. Both fetch paths share
 * the `pending` and `failed` sets, so repeated calls from recomposition launch a given request
 * only once. A finished fetch fills the caches and bumps `version`, and callers that read
 * `version` call again to pick up the result.
 */
package app.concat.editor.media

import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import app.concat.editor.api.ConcatApi
import app.concat.editor.api.Peaks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * MediaCache owns the decoded pixels for the UI:
 *
 *   1. A fetch that has not returned paints nothing. There is no colored placeholder;
 *      the caller draws the surface behind whatever this hands back.
 *
 *   2. At most two fetches run at once; the rest wait on a semaphore and proceed as
 *      earlier ones finish.
 *
 *   3. A strip that is not cached yet falls back to the last strip cached for the same
 *      file, range and height, whatever its count. It refines when the exact strip lands.
 *
 * Fetches run on Main, results land in LruCaches (byte- and count-bounded), and a version
 * counter bumps for Compose to redraw. Failures are remembered and not retried.
 */
class MediaCache(
  private val api: ConcatApi,
  private val scope: CoroutineScope,
) {
  /**
   * The strip for a key, fetching it if needed. Null means nothing is available (yet)
   * and the caller draws nothing; the version bump repaints it when it lands.
   */
  fun strip(key: StripKey): ImageBitmap? {
    val hit = strips.get(key)
    if (hit != null) return hit
    // No cached strip: fall back to the last strip cached for the same range.
    val coarser = near.get(key.range)
    // This runs even when a fallback exists. A key in `failed` is never fetched again, so that
    // strip stays at its fallback or null.
    fetchStrip(key)
    return coarser
  }

  /** Peaks for a file, fetched once and then cached. */
  fun peaks(projectPath: String?, file: String): Peaks? {
    peaksCache.get(file)?.let { return it }
    // The `peaks:` prefix keeps these entries apart from the `StripKey` entries in the shared
    // sets.
    val lock = "peaks:$file"
    if (lock !in pending && lock !in failed) {
      pending.add(lock)
      scope.launch(Dispatchers.Main) {
        try {
          val p = gated { api.mediaPeaks(projectPath, file, PER_SECOND) }
          peaksCache.put(file, p)
          version++
        } catch (e: Exception) {
          Log.w(TAG, "no peaks for $file: ${e.message}")
          failed.add(lock)
        } finally {
          pending.remove(lock)
        }
      }
    }
    // This is null even while a fetch is in flight. The caller sees peaks only after `version`
    // changes and it asks again.
    return null
  }

  private fun fetchStrip(key: StripKey) {
    if (key in pending || key in failed) return
    pending.add(key)
    scope.launch(Dispatchers.Main) {
      try {
        // The permit is held through both the download and the decode, so decoding also counts
        // toward the two-fetch limit.
        val bmp = gated {
          val bytes = api.mediaFilmstrip(key.file, key.from, key.to, key.count, key.height)
          // Decode off Main so scrubbing does not stutter.
          withContext(Dispatchers.Default) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
          }
        }
        if (bmp != null) {
          strips.put(key, bmp)
          // Each landing strip overwrites the range entry, so the fallback is the most recent
          // count to land, not the closest.
          near.put(key.range, bmp)
          version++   // Compose redraws what just changed
        } else {
          failed.add(key)
        }
      } catch (e: Exception) {
        Log.w(TAG, "no filmstrip for ${key.file}: ${e.message}")
        failed.add(key)
      } finally {
        pending.remove(key)
      }
    }
  }

  // At most two fetches at once: the rest queue here.
  private val gate = Semaphore(permits = 2)
  private suspend inline fun <T> gated(crossinline block: suspend () -> T): T =
    gate.withPermit { block() }

  // Bounded by bytes, the decoded size of each bitmap.
  private val strips = object : LruCache<StripKey, ImageBitmap>(STRIP_BYTES) {
    // Four bytes per pixel: a 1200×60 strip costs 288000 bytes, so about 87 such strips fit in the
    // 24 MiB bound.
    override fun sizeOf(key: StripKey, value: ImageBitmap) = value.width * value.height * 4
  }
  private val near = object : LruCache<RangeKey, ImageBitmap>(6 * 1024 * 1024) {
    override fun sizeOf(key: RangeKey, value: ImageBitmap) = value.width * value.height * 4
  }
  /**
   * Bounded by entry count, not bytes.
   */
  private val peaksCache = LruCache<String, Peaks>(48)

  /**
   * Only the Main-dispatched coroutines and the public calls touch these plain sets.
   */
  private val pending = HashSet<Any>()
  private val failed = HashSet<Any>()

  companion object {
    private const val TAG = "concat-media"
    const val PER_SECOND = 20
    private const val STRIP_BYTES = 24 * 1024 * 1024
    private val COUNTS = intArrayOf(1, 2, 3, 4, 6, 8, 12, 16, 24, 32, 48, 60)

    /** The padding table: filmstrip counts are bucketed to this. */
    fun bucket(wanted: Int): Int = COUNTS.firstOrNull { it >= wanted } ?: COUNTS.last()
  }

  var version by mutableIntStateOf(0)
    private set
}
