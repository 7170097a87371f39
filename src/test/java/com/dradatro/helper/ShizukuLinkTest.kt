/*
 * Checks which screen the Shizuku and Wi-Fi steps lead to, and how ReturnOverlay's goal follows
 * device state. Each test sets state through Robolectric shadows or phone(), then reads
 * SetupFlow.next, SetupFlow.humanIntent or ReturnOverlay.goal.
 */
package com.dradatro.helper

import android.content.Context
import android.net.ConnectivityManager
import com.dradatro.helper.SetupFlow.Step
import com.dradatro.helper.stubs.phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku

class ShizukuLinkTest : HelperTest() {
    @Test
    fun withoutShizukuTheStepOpensItsStorePage() {
        phone()
        // A null binder after phone(): the granted permissions stay, but Shizuku is not running.
        Shizuku.onBinderReceived(null, app.packageName)
        // With the package gone, installing becomes the next step and the intent falls back to the
        // store link.
        shadowOf(app.packageManager).removePackage(ShizukuLink.PKG)
        assertEquals(Step.INSTALL_SHIZUKU, SetupFlow.next(app, false, false))
        assertEquals(
            "market://details?id=moe.shizuku.privileged.api",
            SetupFlow.humanIntent(app, Step.INSTALL_SHIZUKU)!!.dataString,
        )
    }

    @Test
    fun installedShizukuIsOpenedToStartIt() {
        phone()
        Shizuku.onBinderReceived(null, app.packageName)
        installWithLauncher(ShizukuLink.PKG)
        assertEquals(Step.START_SHIZUKU, SetupFlow.next(app, false, false))
        assertEquals(ShizukuLink.PKG, SetupFlow.humanIntent(app, Step.START_SHIZUKU)!!.component!!.packageName)
    }

    @Test
    fun withoutWifiTheGoalAndTheStepOpenWifiSettings() {
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).clearAllNetworks()
        assertEquals(ReturnOverlay.Goal.WIFI, ReturnOverlay.goal(app))
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, SetupFlow.humanIntent(app, Step.CONNECT_WIFI)!!.action)
    }

    @Test
    fun wirelessDebuggingGoalTurnsItOn() {
        // Wi-Fi is connected and wireless debugging is off, so that is the goal. The settings
        // write succeeds here, so the goal then becomes BACK.
        assertEquals(ReturnOverlay.Goal.WIRELESS_DEBUGGING, ReturnOverlay.goal(app))
        ShizukuLink.openWirelessDebugging(app)
        assertTrue(ReturnOverlay.wirelessDebuggingOn(app))
        assertEquals(ReturnOverlay.Goal.BACK, ReturnOverlay.goal(app))
    }
}
