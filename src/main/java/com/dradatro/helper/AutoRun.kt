package com.dradatro.helper

import android.content.Context
import android.content.Intent

/**
 * Auto-run policy. While enabled, the keep-alive foreground service (KeepAliveService) can be
 * started on request; turn it off to keep it from being started.
 */
object AutoRun {
    private const val PREFS = "autorun"
    /**
     * 10 * 60_000 ms = 600,000 ms, which is ten minutes.
     */
    const val IDLE_STOP_MS = 10 * 60_000L

    /**
     * A missing key reads as true, so auto-run stays on until setEnabled(false) has been stored.
     */
    fun enabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("auto", true)

    fun setEnabled(ctx: Context, on: Boolean) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("auto", on).apply()

    /** Start the keeping-alive service if auto-run is on. Safe to call from anywhere. */
    fun ensureRunning(ctx: Context, why: String): Boolean {
        if (!enabled(ctx)) return false
        // Any exception from starting the service is turned into false instead of reaching the
        // caller.
        return runCatching {
            val i = Intent(ctx.applicationContext, KeepAliveService::class.java).putExtra("why", why)
            ctx.applicationContext.startForegroundService(i)
            true
        }.getOrDefault(false)
    }

    fun stop(ctx: Context) {
        runCatching {
            ctx.applicationContext.stopService(Intent(ctx.applicationContext, KeepAliveService::class.java))
        }
    }
}
