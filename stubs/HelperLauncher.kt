/*
 * The README's start command: runs the app the way its host, Robolectric, runs it. It does the
 * phone's part and no more (Shizuku's manager installed, the stand-in server handed over, overlay
 * and notifications allowed), starts the Helper screen and prints its texts, top to bottom.
 * Its name keeps it out of the normal test run; run it with -Dtest=HelperLauncher.
 */
package com.dradatro.helper.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.dradatro.helper.MainActivity
import com.dradatro.helper.ShizukuLink
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import rikka.shizuku.Shizuku

/** The phone's part: returns the Shizuku server stand-in that the client now talks to. */
fun phone(): ShizukuServer {
    val app: Application = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = ShizukuLink.PKG })
    ShadowSettings.setCanDrawOverlays(true)
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(true)
    // A fresh server each time; the tests' @Before drops the last one from the client's statics.
    return ShizukuServer().also { Shizuku.onBinderReceived(it, app.packageName) }
}

/** Every TextView on the screen (buttons, switches and inputs included), top to bottom. */
fun textViews(a: Activity): List<TextView> = under(a.findViewById<View>(android.R.id.content))

private fun under(v: View?): List<TextView> = when (v) {
    is TextView -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { under(v.getChildAt(it)) }
    else -> emptyList()
}

@RunWith(RobolectricTestRunner::class)
class HelperLauncher {
    @Test
    fun start() {
        phone()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(screen.mainLooper).idle()
        println(screen.title)
        for (t in textViews(screen)) println(when (t) {
            is EditText -> "${t.hint}: [${t.text}]"
            is CompoundButton -> "${if (t.isChecked) "(on) " else "(off)"} ${t.text}"
            else -> t.text
        })
    }
}
