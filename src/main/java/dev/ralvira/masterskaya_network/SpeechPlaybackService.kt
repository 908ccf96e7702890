/*
 * Keeps reply speech running as a foreground service with a media-style notification, and in
 * background mode keeps running between replies. Its static flags are read elsewhere, for example
 * by SpeechPlayer.getState through isPlaybackActive and backgroundMode. onCreate sets up the
 * channel, a MediaSession and a wake lock, then starts notificationUpdater. Every 250 ms that task
 * rebuilds the notification and foreground type, and it stops the service once nothing is spoken
 * and background mode is off. The notification buttons come back as ACTION_STOP and
 * ACTION_END_BACKGROUND intents. Stopping leads to onDestroy, which resets SpeechPlayer, clears
 * the flags and frees resources.
 */
package dev.ralvira.masterskaya_network

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import app.bridge.AndroidHelpers
import app.bridge.ControlEngineReleaseTask
import app.bridge.PlaybackSessionCallback
import bridge.SpeechPlayer

import k0.EngineCache

class SpeechPlaybackService : Service() {
    companion object {
        private const val ACTION_STOP = "taksofon.speech.STOP"
        private const val ACTION_END_BACKGROUND =
                "taksofon.speech.END_BACKGROUND"
        /**
         * True from onCreate until onDestroy; updateNotification does nothing once it is false.
         */
        @JvmField
        @Volatile
        var serviceRunning = false

        @JvmField
        @Volatile
        var speechCompleted = false

        /**
         * Cleared by ending background mode, by task removal, by a start failure, by idleStopTask
         * and by onDestroy; a plain stop leaves it set.
         */
        @JvmField
        @Volatile
        var backgroundMode = false

        @JvmField
        var instance: SpeechPlaybackService? = null

        /** True while the service runs, speaking or waiting in background mode. */
        @JvmStatic
        fun isPlaybackActive(): Boolean = serviceRunning

    }

    val handler = Handler(Looper.getMainLooper())
    var mediaSession: MediaSession? = null
    var wakeLock: PowerManager.WakeLock? = null

    /**
     * Ends background mode and stops now only if nothing is spoken; otherwise the next
     * updateNotification run stops the service once the speech ends.
     */
    val idleStopTask =
            Runnable {
                backgroundMode = false
                val player = SpeechPlayer.instance
                if (player?.currentUtterance == null) stopSelf()
            }
    /**
     * Reposts itself every 250 ms until onDestroy removes it, so the notification follows
     * SpeechPlayer's state with at most that delay.
     */
    val notificationUpdater =
            object : Runnable {
                override fun run() {
                    updateNotification()
                    handler.postDelayed(this, 250)
                }
            }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        serviceRunning = true
        speechCompleted = false
        val manager =
                getSystemService(NOTIFICATION_SERVICE) as
                        android.app.NotificationManager
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            AndroidHelpers.doNothing()
            manager.createNotificationChannel(AndroidHelpers.createReplySpeechChannel())
        }
        mediaSession =
                MediaSession(this, "taksofon-reply-speech").apply {
                    setCallback(PlaybackSessionCallback(this@SpeechPlaybackService))
                    isActive = true
                }
        // Not reference counted, so a single release frees it however often it was acquired.
        wakeLock =
                (getSystemService(POWER_SERVICE) as PowerManager)
                        .newWakeLock(
                                PowerManager.PARTIAL_WAKE_LOCK,
                                "taksofon:reply-speech"
                        )
                        .apply { setReferenceCounted(false) }
        // The first run happens immediately: a service created while nothing is spoken and
        // background mode is off asks to stop itself here, before onStartCommand.
        notificationUpdater.run()
    }

    override fun onStartCommand(
            intent: Intent?,
            flags: Int,
            startId: Int
    ): Int {
        try {
            // A null or unknown action just refreshes the notification below. This is also how a
            // stop in background mode switches the notification to the waiting text.
            when (intent?.action) {
                ACTION_STOP -> {
                    // Manual stop interrupts this exchange, but never turns off
                    // background mode.
                    SpeechPlayer.instance?.reset()
                    if (!backgroundMode) {
                        stopSelf()
                        return START_NOT_STICKY
                    }
                }
                ACTION_END_BACKGROUND -> {
                    backgroundMode = false
                    SpeechPlayer.instance?.reset()
                    stopSelf()
                    return START_NOT_STICKY
                }
            }
            updateNotification()
        } catch (_: Exception) {
            // Any exception drops background mode and records an error on SpeechPlayer, which also
            // resets its speech.
            backgroundMode = false
            SpeechPlayer.instance?.setError(
                    "Не удалось включить фоновую озвучку. Проверьте уведомления и настройки Android."
            )
            stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * Removing the app's task also ends background mode, unlike the notification stop button.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        backgroundMode = false
        SpeechPlayer.instance?.reset()
        stopSelf()
    }

    override fun onDestroy() {
        // Flags are cleared before the player reset, so any updateNotification call during
        // teardown returns at once instead of entering the foreground again.
        instance = null
        serviceRunning = false
        speechCompleted = false
        backgroundMode = false
        SpeechPlayer.instance?.reset()
        handler.removeCallbacks(notificationUpdater)
        handler.removeCallbacks(idleStopTask)
        wakeLock?.let {
            if (it.isHeld) it.release()
        }
        wakeLock = null
        mediaSession?.release()
        mediaSession = null
        stopForeground(true)
        val engine =
                EngineCache.getInstance().get("taksofon-control-engine")
        // Release of the cached control engine is delayed 1500 ms, and the engine may be null.
        handler.postDelayed(ControlEngineReleaseTask(engine, 1), 1500)
        super.onDestroy()
    }


    fun updateNotification() {
        if (!serviceRunning) return
        val speaking = SpeechPlayer.instance?.currentUtterance != null
        // Without background mode the service lives only while a reply is spoken.
        if (!backgroundMode && !speaking) {
            stopSelf()
            return
        }
        // Request codes 2270, 2271 and 2272 keep the three PendingIntents apart.
        // FLAG_UPDATE_CURRENT reuses a matching one on each 250 ms rebuild instead of creating
        // another.
        val openIntent =
                PendingIntent.getActivity(
                        this,
                        2270,
                        Intent(this, MainActivity::class.java).addFlags(
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        ),
                        PendingIntent.FLAG_IMMUTABLE or
                                PendingIntent.FLAG_UPDATE_CURRENT
                )
        val stopIntent =
                PendingIntent.getService(
                        this,
                        2271,
                        Intent(this, SpeechPlaybackService::class.java)
                                .setAction(ACTION_STOP),
                        PendingIntent.FLAG_IMMUTABLE or
                                PendingIntent.FLAG_UPDATE_CURRENT
                )
        val endIntent =
                PendingIntent.getService(
                        this,
                        2272,
                        Intent(this, SpeechPlaybackService::class.java)
                                .setAction(ACTION_END_BACKGROUND),
                        PendingIntent.FLAG_IMMUTABLE or
                                PendingIntent.FLAG_UPDATE_CURRENT
                )

        // Media controls see PLAYING while speaking and PAUSED while waiting, with position 0 and
        // speed 1.
        mediaSession?.setPlaybackState(
                PlaybackState.Builder()
                        .setActions(
                                PlaybackState.ACTION_STOP or
                                        PlaybackState.ACTION_PAUSE
                        )
                        .setState(
                                if (speaking) PlaybackState.STATE_PLAYING
                                else PlaybackState.STATE_PAUSED,
                                0L,
                                1f
                        )
                        .build()
        )

        val builder = NotificationCompat.Builder(this, "reply_speech")
        builder.setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
        builder.setContentTitle("Таксофон · озвучка")
        builder.setContentText(
                (
                        if (speaking) "Читаю ответ"
                        else "Фоновая связь включена · ожидаю новые ответы"
                ))
        builder.setContentIntent(openIntent)
        builder.setOngoing(true)
        // Keeps the frequent rebuilds from sounding or vibrating again.
        builder.setOnlyAlertOnce(true)
        builder.addAction(
                NotificationCompat.Action(
                        android.R.drawable.ic_media_pause,
                        "Стоп",
                        stopIntent
                )
        )
        if (backgroundMode) {
            builder.addAction(
                    NotificationCompat.Action(
                            android.R.drawable.ic_delete,
                            "Выключить фон",
                            endIntent
                    )
            )
        }

        // Each condition adds its own type; on API 34, speaking in background mode gives
        // MEDIA_PLAYBACK or REMOTE_MESSAGING.
        val foregroundType =
                (if (android.os.Build.VERSION.SDK_INT >=
                                android.os.Build.VERSION_CODES.Q &&
                                speaking
                ) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                else 0) or
                        (if (android.os.Build.VERSION.SDK_INT >=
                                        android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                                        backgroundMode
                        )
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
                        else 0)
        // A zero type on API 29 or later falls back to media playback. On API 30 in background
        // mode while waiting, neither condition above holds, so this fallback applies. Below API
        // 29 the value is not used.
        val effectiveType =
                if (android.os.Build.VERSION.SDK_INT <
                                android.os.Build.VERSION_CODES.Q ||
                                foregroundType != 0
                )
                        foregroundType
                else ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        val notification = builder.build()
        if (android.os.Build.VERSION.SDK_INT >=
                        android.os.Build.VERSION_CODES.Q
        ) {
            // The id is 2270 every time, so each call replaces the one notification.
            startForeground(
                    2270,
                    notification,
                    effectiveType
            )
        } else {
            startForeground(2270, notification)
        }
    }
}
