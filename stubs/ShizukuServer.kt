/*
 * Stand-in for Shizuku's server, which runs on a device with adb's privileges and can't run here.
 * Compiled with the tests only. It answers the real client library (rikka.shizuku.Shizuku): the
 * attach handshake, and whether this app is allowed; requestPermission is the person tapping
 * Allow in Shizuku's dialog.
 */
package com.dradatro.helper.stubs

import android.os.Bundle
import android.os.IBinder
import android.content.Intent
import android.os.Process
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.ShizukuApiConstants as K

class ShizukuServer : IShizukuService.Stub() {
    var allowed = false
        private set
    private var app: IShizukuApplication? = null

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        app = application
        application.bindApplication(Bundle().apply {
            // Reports this app's own uid, whereas the real server runs as shell or root.
            putInt(K.BIND_APPLICATION_SERVER_UID, Process.myUid())
            putInt(K.BIND_APPLICATION_SERVER_VERSION, K.SERVER_VERSION)
            putInt(K.BIND_APPLICATION_SERVER_PATCH_VERSION, K.SERVER_PATCH_VERSION)
            putString(K.BIND_APPLICATION_SERVER_SECONTEXT, "u:r:shell:s0")
            putBoolean(K.BIND_APPLICATION_PERMISSION_GRANTED, allowed)
            putBoolean(K.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false)
        })
    }

    override fun checkSelfPermission() = allowed

    /**
     * Grants at once, without the confirmation dialog that the real server shows.
     */
    override fun requestPermission(requestCode: Int) {
        allowed = true
        app?.dispatchRequestPermissionResult(requestCode, Bundle().apply {
            putBoolean(K.REQUEST_PERMISSION_REPLY_ALLOWED, true)
        })
    }

    /**
     * The remaining calls throw, where the real server answers them.
     */
    private fun no(): Nothing = throw UnsupportedOperationException()
    override fun getVersion(): Int = no()
    override fun getUid(): Int = no()
    override fun checkPermission(permission: String?): Int = no()
    override fun newProcess(cmd: Array<String>?, env: Array<String>?, dir: String?): IRemoteProcess = no()
    override fun getSELinuxContext(): String = no()
    override fun getSystemProperty(name: String?, defaultValue: String?): String = no()
    override fun setSystemProperty(name: String?, value: String?): Unit = no()
    override fun addUserService(conn: IShizukuServiceConnection?, args: Bundle?): Int = no()
    override fun removeUserService(conn: IShizukuServiceConnection?, args: Bundle?): Int = no()
    override fun shouldShowRequestPermissionRationale(): Boolean = no()
    override fun exit(): Unit = no()
    override fun attachUserService(binder: IBinder?, options: Bundle?): Unit = no()
    override fun dispatchPackageChanged(intent: Intent?): Unit = no()
    override fun isHidden(uid: Int): Boolean = no()
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?): Unit = no()
    override fun getFlagsForUid(uid: Int, mask: Int): Int = no()
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int): Unit = no()
}
