/*
 * Base for the Robolectric tests. It resets the Shizuku client's and ReturnOverlay's static state
 * before each test and runs pending main-looper work. It also finds and taps views by text prefix.
 * A lookup takes the first TextView whose text starts with the prefix, so prefixes must be
 * distinct enough.
 */
package com.dradatro.helper

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.dradatro.helper.stubs.textViews
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku

/** What the tests share: a clean start, and the screen read and tapped as a person would. */
@RunWith(RobolectricTestRunner::class)
abstract class HelperTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun clean() {
        // Shizuku's client and ReturnOverlay keep their state in statics, across tests.
        Shizuku.onBinderReceived(null, app.packageName)
        ReturnOverlay.helperVisible = false
        ReturnOverlay.hide(app)
        // Runs pending main-looper work so that nothing from the reset spills into the test.
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * first throws when no view matches, which fails the test.
     */
    fun view(a: Activity, text: String) = textViews(a).first { it.text.startsWith(text) }

    fun tap(a: Activity, text: String) {
        view(a, text).performClick()
        idle()
    }

    /**
     * The header is the first TextView on the screen.
     */
    fun header(a: Activity) = textViews(a)[0].text.toString()

    fun installWithLauncher(pkg: String) {
        val main = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }
}
