/*
 * A foreground service that mirrors the export manager's state flow into notifications. A start
 * command either forwards a cancel or enters the foreground, seeded from the current state, and
 * starts one collector. The collector updates progress and calls end on any finished, failed or
 * idle state. end removes the progress notification, posts the result under a second id and stops
 * the service; onDestroy cancels the scope.
 */
package app.concat.editor.export

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import app.concat.editor.MainActivity
import app.concat.editor.R
import app.concat.editor.concat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Keeps the process in the foreground while an export runs.
 *
 *  Follows [ExportManager.state]: it shows progress while a job is
 *  [ExportState.Running] and stops once the state is done, failed or idle. */
class ExportService : Service() {

    /**
     * Collection runs on the main thread, and the scope lives until onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Keeps repeated start commands from launching a second collector; end clears it.
     */
    private var watching: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val exports = concat.exports
        // A cancel tap arrives as a start command. It only asks the manager to cancel, and a
        // running collector handles whatever state follows.
        if (intent?.action == ACTION_CANCEL) {
            exports.cancel()
            return START_NOT_STICKY
        }
        // The channel must exist before startForeground posts to it; repeating the call for an
        // existing id keeps the channel.
        channel()
        // The moment we are started is the running state if a job is in flight;
        // seed the notification with it so there is no flash of a generic one.
        val running = exports.state.value as? ExportState.Running
        // With no running job, the title falls back to the generic export string and the fraction
        // is 0, so the bar starts indeterminate.
        startInForeground(progress(running?.title ?: getString(R.string.common_export), running?.stage ?: "starting", running?.fraction ?: 0f))
        // A StateFlow delivers its current value first, so a state that is already finished ends
        // the service at once.
        if (watching == null) watching = scope.launch {
            exports.state.collect { state ->
                when (state) {
                    is ExportState.Running -> notify(progress(state.title, state.stage, state.fraction))
                    is ExportState.Done -> end(finished(state.title, state.note ?: getString(R.string.phoneExport_savedToMovies)))
                    is ExportState.Failed -> end(finished(state.title, if (state.cancelled) getString(R.string.phoneExport_cancelled) else state.message))
                    // Idle ends with no completion notification.
                    ExportState.Idle -> end(null)
                }
            }
        }
        return START_NOT_STICKY
    }

    /** Leaves the foreground, posts the completion note if there is one, then stops. */
    private fun end(done: Notification?) {
        // Removing the progress notification first leaves only the result, posted under DONE_ID,
        // after the service stops.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        done?.let { notify(it, DONE_ID) }
        // end runs inside the collector itself, so this cancellation stops collection at its next
        // suspension.
        watching?.cancel(); watching = null
        stopSelf()
    }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    private fun startInForeground(n: Notification) {
        // The foreground type depends on the API level: media processing from 35, data sync from
        // 29 to 34, and none before 29.
        if (Build.VERSION.SDK_INT >= 35) startForeground(
            PROGRESS_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING,
        )
        else if (Build.VERSION.SDK_INT >= 29) startForeground(PROGRESS_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(PROGRESS_ID, n)
    }

    /**
     * Without the permission on 33+, updates are dropped silently; the foreground notification
     * itself goes through startForeground.
     */
    private fun notify(n: Notification, id: Int = PROGRESS_ID) {
        // POST_NOTIFICATIONS is a runtime permission only from 33 on.
        if (Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) NotificationManagerCompat.from(this).notify(id, n)
    }

    /**
     * SINGLE_TOP reuses a MainActivity already on top instead of stacking another one.
     */
    private fun openApp(): PendingIntent = PendingIntent.getActivity(
        this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun progress(title: String, stage: String, fraction: Float): Notification {
        // Request code 1 keeps this intent distinct from the activity intent; ACTION_CANCEL is
        // caught at the top of onStartCommand.
        val cancel = PendingIntent.getService(this, 1,
            Intent(this, ExportService::class.java).setAction(ACTION_CANCEL),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(getString(R.string.phoneSheets_exporting, title))
            .setContentText(getString(R.string.phoneSheets_progress, (fraction * 100).toInt(), stage))
            // Indeterminate until there is a fraction above zero.
            .setProgress(1000, (fraction * 1000).toInt(), fraction <= 0f)
            .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(openApp())
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.common_cancel), cancel)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    /**
     * A tap dismisses it, and it is not ongoing, so it can outlive the service.
     */
    private fun finished(title: String, text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setContentTitle(title).setContentText(text).setAutoCancel(true)
            .setContentIntent(openApp()).build()

    /**
     * Low importance keeps frequent progress updates silent.
     */
    private fun channel() {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.phoneExport_channel),
                NotificationManager.IMPORTANCE_LOW))
    }

    /**
     * Progress and result use separate ids, so the result is not removed along with the foreground
     * notification.
     */
    companion object {
        private const val CHANNEL = "exports"
        private const val PROGRESS_ID = 1
        private const val DONE_ID = 2
        const val ACTION_CANCEL = "app.concat.editor.export.CANCEL"
    }
}
