/*
 * Keeps a fixed list of apps, each with a display name, a package and a web address, and either
 * launches one or opens its address in a browser. installed() asks the package manager whether the
 * package exists, and label() turns that answer into menu text. go() picks between the launch
 * intent and a view intent and reports the outcome as a message instead of throwing.
 */
package com.dradatro.helper

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * The related apps. One is opened if installed; otherwise its page on the site is opened.
 */
object DradatroApps {
    data class App(val name: String, val pkg: String, val url: String)

    val all = listOf(
        App("Lite", "com.dradatro.optimizer.lite", "https://apps.example/thank-you.html?item=lite"),
        App("Pro", "com.dradatro.optimizer", "https://apps.example/#pro"),
        App("Pro+", "com.dradatro.optimizer.proplus", "https://apps.example/#proplus"),
        App("NetGuard", "com.dradatro.netguard", "https://apps.example/#netguard"),
        App("OS", "com.dradatro.os", "https://apps.example/#os"),
        App("NetOps", "com.dradatro.netops", "https://apps.example/"),
        App("Slots", "com.dradatro.slots", "https://slots.example"),
    )

    /**
     * Any exception from the lookup, such as the package not being installed, gives false.
     */
    fun installed(ctx: Context, app: App): Boolean = runCatching {
        ctx.packageManager.getPackageInfo(app.pkg, 0); true
    }.getOrDefault(false)

    fun label(ctx: Context, app: App): String =
        if (installed(ctx, app)) "OPEN  ${app.name}" else "GET   ${app.name}  (site)"

    fun go(ctx: Context, app: App): String {
        // go() decides by whether a launch intent exists rather than by installed(), so an
        // installed package with no launchable activity still falls back to its site address.
        val launch = ctx.packageManager.getLaunchIntentForPackage(app.pkg)
        return runCatching {
            if (launch != null) {
                // NEW_TASK is added because ctx need not be an Activity, and starting an activity
                // from another context needs a new task.
                ctx.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                "Opened ${app.name}."
            } else {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(app.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                "${app.name} is not installed. Opened its page on the site."
            }
        }.getOrElse { "Could not open ${app.name}: ${it.message}" }
    }
}
