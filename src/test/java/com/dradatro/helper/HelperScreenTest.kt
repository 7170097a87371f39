/*
 * Drives MainActivity under Robolectric the way a person would: it reads the header and checklist,
 * taps steps and switches, and checks what was started, stopped or shown. The floating return
 * button is found by its leading arrow among the views held by Robolectric's window manager. It is
 * touched with synthetic motion events. Device state comes from phone() and
 * Shizuku.onBinderReceived, on top of HelperTest's clean start. Views are located by text prefix,
 * so a change to step labels or numbering changes what these tests find.
 */
package com.dradatro.helper

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.dradatro.helper.stubs.ShizukuServer
import com.dradatro.helper.stubs.phone
import com.dradatro.helper.stubs.textViews
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import rikka.shizuku.Shizuku

/** The jobs of shared/jobs.md, each run from the Helper screen. */
class HelperScreenTest : HelperTest() {
    /**
     * setup() runs create, start and resume, so refresh has already filled the screen.
     */
    private fun screen() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** The floating return button, if it is up. */
    private fun button() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
        .views.filterIsInstance<TextView>().firstOrNull { it.text.startsWith("↩") }

    /**
     * x stays 0; the tests vary only y.
     */
    private fun touch(v: TextView, action: Int, y: Float) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 0f, y, 0))

    @Test
    fun checklistFollowsTheDeviceAsShizukuArrives() {
        phone()
        // A null binder means Shizuku is installed but not running, so the checklist stops at step
        // 4.
        Shizuku.onBinderReceived(null, app.packageName)
        val a = screen().get()
        assertEquals("Step 4 of 8: Start Shizuku\nTap to open Shizuku, press Start, then come back.", header(a))
        assertNotNull(view(a, "[x] Install Shizuku"))
        assertNotNull(view(a, "[ ] Start Shizuku"))
        // A server arriving fires the activity's binder listener; idle() runs pending main-looper
        // work before the header is read.
        Shizuku.onBinderReceived(ShizukuServer(), app.packageName)
        idle()
        assertEquals("Step 5 of 8: Allow Helper in Shizuku\nTap and choose Allow when Shizuku asks.", header(a))
        assertNotNull(view(a, "[x] Start Shizuku"))
    }

    @Test
    fun tappingAStepOpensItsScreenArmsTheButtonAndKeepsAlive() {
        // Without phone() the overlay permission is not granted, so step 1 comes first.
        val a = screen().get()
        tap(a, "Step 1 of 8")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        assertNotNull(view(a, "Opened 'Display over other apps'. Switch DRADATRO Helper ON, then press Back."))
        assertTrue(ReturnOverlay.isArmed(app))
        // The keep-alive start request carries the step's label as its why.
        assertEquals("Allow the floating return button", shadowOf(app).nextStartedService.getStringExtra("why"))
    }

    @Test
    fun setupRunsToCompleteOnceShizukuAllowsHelper() {
        val server = phone()
        val a = screen().get()
        // The server grants at once, and the header then jumps to step 7, because step 6 is
        // already met on this device.
        tap(a, "Step 5 of 8")
        assertTrue(server.allowed)
        assertTrue(header(a).startsWith("Step 7 of 8: Turn on wireless debugging"))
        tap(a, "Step 7 of 8")
        assertTrue(ReturnOverlay.wirelessDebuggingOn(app))
        // Auto-run has not been switched off, so ensureRunning succeeds and setup completes.
        tap(a, "Step 8 of 8: Run automation")
        assertEquals("Setup complete\nNothing to do. Helper is keeping everything alive.", header(a))
    }

    @Test
    fun returnButtonComesUpWhenHelperLeavesAndActsOnItsGoal() {
        phone()
        val c = screen()
        // Wi-Fi is already connected ([x]), yet its row still opens Wi-Fi settings and arms the
        // button.
        tap(c.get(), "[x] Connect to Wi-Fi")
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // The button comes up only after Helper pauses.
        c.pause()
        idle()
        val b = button()!!
        assertEquals("↩  BACK TO DRADATRO HELPER", b.text)
        // A drag moves the button and opens nothing.
        val y = (b.layoutParams as WindowManager.LayoutParams).y
        touch(b, MotionEvent.ACTION_DOWN, 0f)
        touch(b, MotionEvent.ACTION_MOVE, 50f)
        touch(b, MotionEvent.ACTION_UP, 50f)
        assertEquals(y + 50, (b.layoutParams as WindowManager.LayoutParams).y)
        assertNull(shadowOf(app).nextStartedActivity)
        // A tap goes back to Helper.
        touch(b, MotionEvent.ACTION_DOWN, 0f)
        touch(b, MotionEvent.ACTION_UP, 0f)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Resuming Helper hides and disarms the button and records the reason.
        c.resume()
        idle()
        assertNull(button())
        assertFalse(ReturnOverlay.isArmed(app))
        assertEquals("Return button: Helper is already on screen", view(c.get(), "Return button").text)
    }

    @Test
    fun returnButtonHidesItselfAfterTheArmWindow() {
        phone()
        val c = screen()
        tap(c.get(), "[x] Connect to Wi-Fi")
        c.pause()
        idle()
        assertNotNull(button())
        // Ten minutes of main-looper time passes the arm window, after which the button removes
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertNull(button())
    }

    @Test
    fun pinnedButtonShowsUnarmedUntilUnpinned() {
        phone()
        val c = screen()
        // Pinning makes the button show on pause even though no step armed it.
        tap(c.get(), "Pin the return button")
        assertTrue(ReturnOverlay.pinned(app))
        c.pause()
        idle()
        assertNotNull(button())
        // Unpinning takes the button down at once, while Helper is still paused.
        tap(c.get(), "Pin the return button")
        assertFalse(ReturnOverlay.pinned(app))
        assertNull(button())
    }

    @Test
    fun autoRunSwitchOffStopsTheServiceAndHoldsAutomation() {
        // The permission is granted up front and wireless debugging is on, so only step 8 is left.
        phone().requestPermission(0)
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 1)
        val a = screen().get()
        // Auto-run starts on here, so this tap turns it off.
        tap(a, "Auto-run")
        assertFalse(AutoRun.enabled(app))
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        tap(a, "Step 8 of 8")
        assertNotNull(view(a, "Auto-run is off."))
        assertTrue(header(a).startsWith("Step 8 of 8"))
        // No start request was made, because ensureRunning declined while auto-run was disabled.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun appRowsOpenTheAppOrItsSite() {
        // Only Pro gets a launcher activity; Lite stays uninstalled.
        installWithLauncher("com.dradatro.optimizer")
        val a = screen().get()
        // The padding is part of the match: "OPEN" and "GET" are padded to the same width.
        tap(a, "OPEN  Pro")
        assertNotNull(view(a, "Opened Pro."))
        assertEquals("com.dradatro.optimizer", shadowOf(app).nextStartedActivity.component!!.packageName)
        tap(a, "GET   Lite  (site)")
        assertNotNull(view(a, "Lite is not installed. Opened its page on the site."))
        assertEquals("https://apps.example/thank-you.html?item=lite", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun profileIsSavedAndThereOnTheNextStart() {
        val a = screen().get()
        val fields = textViews(a).filterIsInstance<EditText>()
        // Each field is filled with its own hint, so a field order mismatch shows up as a wrong
        // Profile value.
        for (f in fields) f.setText(f.hint)
        tap(a, "Use as is")
        tap(a, "Save profile")
        val p = Profile("Wi-Fi SSID", "Wi-Fi password", "Security", "Portal URL", "Portal user field",
            "Portal user", "Portal password field", "Portal password", "Portal extra", asIs = true)
        assertEquals(p, Profile.load(app))
        // A new activity must read the saved profile back into its fields.
        val b = screen().get()
        assertEquals(fields.map { it.hint }, textViews(b).filterIsInstance<EditText>().map { it.text.toString() })
    }
}
