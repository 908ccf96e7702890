/*
 * Runs a foreground file-task session for at most one hour. A start builds a notification with a
 * stop action, enters the foreground, sets the static flags, takes a partial wake lock and
 * schedules stopSelf after 3600000 ms. The static sessionActive and sessionDeadline fields let
 * other threads see whether a session is running and when it ends. Stopping, whether from the stop
 * action, the timer, the system timeout or a failed start, leads to onDestroy. onDestroy clears
 * the flags, releases the wake lock, posts DispatchTask and hands the cached engine to a release
 * task 1500 ms later.
 */
package dev.ralvira.masterskaya_network

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import app.bridge.AndroidHelpers
import app.bridge.ControlEngineReleaseTask
import app.bridge.DispatchTask

import k0.EngineCache

/**
 * Foreground session of up to one hour for file tasks. It ends from its
 * notification action or when the hour runs out.
 */
class FileLinkService : Service() {
    companion object {
        private const val ACTION_STOP = "dev.ralvira.masterskaya_network.STOP_FILE_SESSION"
        /**
         * Set only after startForeground succeeds; volatile because it may be read from other
         * threads.
         */
        @JvmField @Volatile var sessionActive = false
        /**
         * Wall-clock end of the session in milliseconds, or 0 when no session is running.
         */
        @JvmField @Volatile var sessionDeadline = 0L
    }

    val handler = Handler(Looper.getMainLooper())
    val timeoutTask = Runnable { stopSelf() }
    var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        sessionActive = false
        sessionDeadline = 0L
        stopForeground(true)
        // Drops the pending one-hour stop, since the session is already ending.
        handler.removeCallbacks(timeoutTask)
        wakeLock?.let {
            if (it.isHeld) it.release()
        }
        wakeLock = null
        Handler(Looper.getMainLooper()).post(DispatchTask(this, 0))
        val engine =
            EngineCache.getInstance().get("taksofon-control-engine")
        // The engine read here may be null; its release waits 1500 ms on the main thread.
        handler.postDelayed(ControlEngineReleaseTask(engine, 0), 1500)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeat start during a session neither restarts the hour nor moves the deadline.
        if (sessionActive) return START_NOT_STICKY
        // Without the cached control engine there is nothing to run, so the service stops at once.
        if (EngineCache.getInstance().get("taksofon-control-engine")
            == null) { stopSelf(); return START_NOT_STICKY }
        try {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .also { m ->
                    if (Build.VERSION.SDK_INT >= 26) {
                        AndroidHelpers.doNothing()
                        m.createNotificationChannel(AndroidHelpers.createFileSessionChannel())
                    }
                }
            val openIntent =
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                    ),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            val stopIntent =
                PendingIntent.getService(
                    this,
                    1,
                    Intent(this, FileLinkService::class.java).setAction(ACTION_STOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            val builder = NotificationCompat.Builder(this, "file_session")
            builder.setSmallIcon(android.R.drawable.stat_notify_sync)
            builder.setContentTitle("Таксофон: файловые задания")
            builder.setContentText("Фоновая сессия до 1 часа")
            builder.setContentIntent(openIntent)
            builder.setOngoing(true)
            builder.addAction(
                NotificationCompat.Action(
                    android.R.drawable.ic_media_pause,
                    "Остановить",
                    stopIntent,
                )
            )
            val notification = builder.build()
            if (Build.VERSION.SDK_INT >= 29) {
                // From API 29 the data sync foreground type is passed as well; both branches use
                // notification id 2050.
                startForeground(2050, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(2050, notification)
            }
            sessionActive = true
            sessionDeadline = System.currentTimeMillis() + 3600000
            // The lock times out after 3605000 ms, five seconds past the stop timer, so it lapses
            // on its own if onDestroy never releases it.
            wakeLock =
                (getSystemService(POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "taksofon:file-session")
                    .also { it.acquire(3605000L) }
            handler.postDelayed(timeoutTask, 3600000L)
            Handler(Looper.getMainLooper()).post(DispatchTask(this, 0))
            return START_NOT_STICKY
        } catch (_: Exception) {
            sessionActive = false
            sessionDeadline = 0
            stopSelf()
            return START_NOT_STICKY
        }
    }

    /**
     * Called when the system's time limit for this foreground type runs out; it ends the session
     * the same way as the stop action.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopSelf()
    }
}
