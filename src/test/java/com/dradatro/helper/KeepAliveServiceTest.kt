/*
 * Checks the keep-alive service under Robolectric. AutoRun's start request is fed into a built
 * service so the test can read its notification. The main looper's clock is advanced to watch the
 * idle stop.
 */
package com.dradatro.helper

import android.app.Notification
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class KeepAliveServiceTest : HelperTest() {
    @Test
    fun autoRunStartsTheForegroundServiceWithItsWhy() {
        assertTrue(AutoRun.ensureRunning(app, "automation"))
        val start = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(KeepAliveService::class.java, start).create().startCommand(0, 1).get()
        val n = shadowOf(service).lastForegroundNotification
        assertEquals("Why: automation", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        AutoRun.setEnabled(app, false)
        assertFalse(AutoRun.ensureRunning(app, "automation"))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun stopsItselfAfterIdleTimeAndEachStartPushesThatBack() {
        val c = Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1)
        val clock = shadowOf(Looper.getMainLooper())
        // Worked times: the second start comes 60 s before the first stop was due, so the stop
        // moves to a full IDLE_STOP_MS after it. One ms short of that the service is still up; at
        // the next ms it stops itself.
        clock.idleFor(Duration.ofMillis(AutoRun.IDLE_STOP_MS - 60_000))
        c.startCommand(0, 2)
        clock.idleFor(Duration.ofMillis(AutoRun.IDLE_STOP_MS - 1))
        assertFalse(shadowOf(c.get()).isStoppedBySelf)
        clock.idleFor(Duration.ofMillis(1))
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
    }
}
