/*
 * Runs a foreground service that lasts while start requests keep coming. Each onStartCommand puts
 * up the ongoing notification with the caller's "why" extra, then reschedules a single stopSelf on
 * the main looper. The service therefore ends AutoRun.IDLE_STOP_MS after the latest start.
 * onCreate creates the channel that startForeground then uses, and onDestroy drops the pending
 * stop.
 */
package com.dradatro.helper

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * The keep-alive foreground service that AutoRun starts. It shows why it runs, and stops itself
 * after AutoRun.IDLE_STOP_MS without a new start request.
 */
class KeepAliveService : Service() {
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so removeCallbacks finds and cancels the earlier post before the
     * new one.
     */
    private val idleStop = Runnable { stopSelf() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Keep-alive", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val why = intent?.getStringExtra("why") ?: "auto-run"
        startForeground(
            1,
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_popup_sync)
                .setContentTitle("DRADATRO Helper is keeping things alive")
                .setContentText("Why: $why")
                .setOngoing(true)
                .build(),
        )
        // Each start restarts the idle clock.
        main.removeCallbacks(idleStop)
        main.postDelayed(idleStop, AutoRun.IDLE_STOP_MS)
        // If the process is killed, the system does not recreate the service; only a new start
        // request brings it back.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        main.removeCallbacks(idleStop)
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL = "keepalive"
    }
}
