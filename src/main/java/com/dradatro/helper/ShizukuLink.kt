package com.dradatro.helper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Links to Shizuku's manager app and the system screens that the setup steps send you to.
 */
object ShizukuLink {
    const val PKG = "moe.shizuku.privileged.api"

    fun isInstalled(ctx: Context): Boolean = runCatching {
        ctx.packageManager.getPackageInfo(PKG, 0); true
    }.getOrDefault(false)

    /** Shizuku itself when installed (to press Start), else its Play Store page. */
    fun openOrInstallIntent(ctx: Context): Intent =
        (ctx.packageManager.getLaunchIntentForPackage(PKG)
            ?: Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$PKG")))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun wifiIntent(): Intent =
        Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Brings the Helper screen back to the front from outside an Activity. */
    fun helperIntent(ctx: Context): Intent = Intent(ctx, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

    /** Turns wireless debugging on (needs WRITE_SECURE_SETTINGS); where Android refuses,
     *  opens Developer options so the person can switch it on. */
    fun openWirelessDebugging(ctx: Context) {
        try {
            Settings.Global.putInt(ctx.contentResolver, "adb_wifi_enabled", 1)
        } catch (_: SecurityException) {
            ctx.startActivity(
                Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
