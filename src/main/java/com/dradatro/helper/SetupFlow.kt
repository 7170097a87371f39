package com.dradatro.helper

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import rikka.shizuku.Shizuku

/**
 * The guided setup, made of verifiable steps that check the real device
 * state instead of assuming it. It detects where you are and shows one
 * clear next step.
 */
object SetupFlow {

    /**
     * Declaration order is the setup order that next follows. Steps are numbered out of 8, with
     * DONE excluded: ALLOW_OVERLAY is "Step 1 of 8" and RUN_AUTOMATION is "Step 8 of 8".
     */
    enum class Step(val label: String) {
        ALLOW_OVERLAY("Allow the floating return button"),
        ALLOW_NOTIFICATIONS("Allow notifications"),
        INSTALL_SHIZUKU("Install Shizuku"),
        START_SHIZUKU("Start Shizuku"),
        GRANT_PERMISSION("Allow Helper in Shizuku"),
        CONNECT_WIFI("Connect to Wi-Fi"),
        WIRELESS_DEBUGGING("Turn on wireless debugging"),
        RUN_AUTOMATION("Run automation"),
        DONE("All set"),
    }

    /** Notifications are allowed (POST_NOTIFICATIONS on 13+, and the
     *  app-level notification switch everywhere). */
    fun notificationsOn(ctx: Context): Boolean {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Below API 33 there is no runtime notification permission, so only the app-level switch
        // counts.
        val perm = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        return perm && nm.areNotificationsEnabled()
    }

    /** A network with Wi-Fi transport exists right now, as reported by
     *  ConnectivityManager. */
    fun wifiConnected(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // All networks are scanned, not just the default one. A Wi-Fi link counts even when mobile
        // data is the active network.
        return cm.allNetworks.any { n ->
            cm.getNetworkCapabilities(n)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    fun next(
        ctx: Context,
        wdOn: Boolean?,
        automationDone: Boolean,
    ): Step {
        if (!ReturnOverlay.canDraw(ctx)) return Step.ALLOW_OVERLAY
        if (!notificationsOn(ctx)) return Step.ALLOW_NOTIFICATIONS
        if (!ShizukuLink.isInstalled(ctx)) return Step.INSTALL_SHIZUKU
        // Shizuku permission is queried only after the binder answers.
        if (!Shizuku.pingBinder()) return Step.START_SHIZUKU
        if (Shizuku.checkSelfPermission() !=
            PackageManager.PERMISSION_GRANTED
        ) return Step.GRANT_PERMISSION
        if (!wifiConnected(ctx)) return Step.CONNECT_WIFI
        // A null wdOn means unknown and is treated as off.
        if (wdOn != true) return Step.WIRELESS_DEBUGGING
        return if (automationDone) Step.DONE else Step.RUN_AUTOMATION
    }

    /** The app's notification settings screen. */
    fun notificationSettingsIntent(ctx: Context): Intent =
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** One checklist line: a setup step and whether it is already done. */
    data class Row(val step: Step, val ok: Boolean)

    /** The full live checklist. */
    fun snapshot(ctx: Context, wdOn: Boolean?): List<Row> {
        val installed = ShizukuLink.isInstalled(ctx)
        // Each row depends on the one before it, so the Shizuku permission check runs only when
        // the binder responds.
        val running = installed && Shizuku.pingBinder()
        val authorized = running &&
            Shizuku.checkSelfPermission() ==
            PackageManager.PERMISSION_GRANTED
        return listOf(
            Row(Step.ALLOW_OVERLAY, ReturnOverlay.canDraw(ctx)),
            Row(Step.ALLOW_NOTIFICATIONS, notificationsOn(ctx)),
            Row(Step.INSTALL_SHIZUKU, installed),
            Row(Step.START_SHIZUKU, running),
            Row(Step.GRANT_PERMISSION, authorized),
            Row(Step.CONNECT_WIFI, wifiConnected(ctx)),
            Row(Step.WIRELESS_DEBUGGING, authorized && wdOn == true),
        )
    }

    /** The first undone checklist step (or RUN_AUTOMATION), derived from
     *  the snapshot. */
    fun nextFrom(rows: List<Row>): Step =
        rows.firstOrNull { !it.ok }?.step ?: Step.RUN_AUTOMATION

    /** Where to send a person who taps a setup row. `null` when the step
     *  has no screen to open. */
    fun humanIntent(ctx: Context, step: Step): Intent? = when (step) {
        // Both steps share one intent.
        Step.INSTALL_SHIZUKU, Step.START_SHIZUKU -> ShizukuLink.openOrInstallIntent(ctx)
        Step.CONNECT_WIFI -> ShizukuLink.wifiIntent()
        Step.ALLOW_OVERLAY -> ReturnOverlay.permissionIntent(ctx)
        Step.ALLOW_NOTIFICATIONS -> notificationSettingsIntent(ctx)
        else -> null
    }

    /** A position cue for the current step. */
    fun progress(step: Step): String =
        if (step == Step.DONE) "Setup complete"
        else "Step ${step.ordinal + 1} of ${Step.values().size - 1}: ${step.label}"

    /** One short hint line for the step. */
    fun hint(step: Step): String = when (step) {
        // This when has no else, so adding a Step will not compile until it has a hint.
        Step.INSTALL_SHIZUKU -> "Tap to open the Play Store page."
        Step.START_SHIZUKU -> "Tap to open Shizuku, press Start, then come back."
        Step.CONNECT_WIFI -> "Tap to open Wi-Fi and pick your network."
        Step.ALLOW_OVERLAY -> "Tap, switch on Display over other apps for Helper, then press Back."
        Step.ALLOW_NOTIFICATIONS -> "Tap and choose Allow so the Helper notification can show."
        Step.GRANT_PERMISSION -> "Tap and choose Allow when Shizuku asks."
        Step.WIRELESS_DEBUGGING -> "Tap and Helper turns it on for you."
        Step.RUN_AUTOMATION -> "Tap and Helper does the rest."
        Step.DONE -> "Nothing to do. Helper is keeping everything alive."
    }
}
