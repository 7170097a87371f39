package com.dradatro.helper

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import kotlin.math.abs
import rikka.shizuku.Shizuku

/**
 * A small floating "back to Helper" button, drawn over other apps.
 * Helper arms it for a window of time, or it can be pinned always-on.
 * Shown, the button re-checks the world on a short timer and relabels
 * itself to your next missing step. The default is armed-only, hidden
 * otherwise.
 */
object ReturnOverlay {
    private const val PREFS = "overlay"

    /** Arm window after Helper sends you away (10 min). */
    private const val ARM_WINDOW_MS = 600_000L

    private const val TIMEOUT_MS = 120_000L

    /**
     * Every read and write of view, hideTask, ticker and currentGoal runs on this main-looper
     * handler, so show, hide and the ticker never race each other.
     */
    private val main = Handler(Looper.getMainLooper())
    private var view: View? = null
    private var hideTask: Runnable? = null
    private var ticker: Runnable? = null
    private var currentGoal: Goal = Goal.BACK
    @Volatile var helperVisible = false
    @Volatile var lastReason: String = ""

    /** What the button does right now, derived from the live state. */
    enum class Goal(val label: String) {
        WIFI("CONNECT WI-FI"),
        WIRELESS_DEBUGGING("TURN ON WIRELESS DEBUGGING"),
        BACK("BACK TO DRADATRO HELPER"),
    }

    fun canDraw(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

    /** Open the 10-minute window. */
    fun arm(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putLong("armedUntil", System.currentTimeMillis() + ARM_WINDOW_MS).apply()

    /** Close the arm window. */
    fun disarm(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putLong("armedUntil", 0L).apply()

    /**
     * An armedUntil of 0 (disarmed or never armed) is always in the past. Arming at t = 1,000,000
     * keeps this true until t = 1,600,000.
     */
    fun isArmed(ctx: Context): Boolean =
        System.currentTimeMillis() < ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong("armedUntil", 0L)

    fun pinned(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("pinned", false)

    /** Pin the button always-on (manual override) or unpin it back to armed-only. */
    fun setPinned(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("pinned", on).apply()
        // Unpinning hides at once even while armed; the next sync can show it again.
        if (!on) hide(ctx)
    }

    /** The single gate. Show the button only when Helper can draw over
     *  other apps, Helper itself is not on screen, and either you pinned
     *  it or it is armed. Returns "" when fine, else why it was withheld. */
    fun sync(ctx: Context, shizukuUp: Boolean): String {
        // The checks run in order, so a visible Helper is reported even when the overlay
        // permission is also off.
        val reason = when {
            helperVisible -> "Helper is already on screen"
            !canDraw(ctx) -> "'Display over other apps' is OFF for Helper"
            pinned(ctx) || isArmed(ctx) -> ""
            else -> "not armed (Helper did not send you anywhere in the last 10 minutes)"
        }
        lastReason = reason
        // The return value is "" whenever show is called, even if Android later refuses the
        // overlay. That failure lands in lastReason instead.
        if (reason.isEmpty()) show(ctx) else hide(ctx)
        return reason
    }

    fun permissionIntent(ctx: Context): Intent =
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun appInfoIntent(ctx: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** The "Allow the floating return button" button. Falls back to App
     *  info when the overlay screen can't be opened. Returns a plain
     *  sentence saying what happened. */
    @SuppressLint("InlinedApi")
    fun openPermissionScreen(ctx: Context): String {
        if (canDraw(ctx)) return "Floating button permission is already ON."
        return try {
            ctx.startActivity(permissionIntent(ctx))
            "Opened 'Display over other apps'. Switch DRADATRO Helper ON, then press Back."
        } catch (_: Throwable) {
            // Reached only when the overlay screen itself could not be launched.
            try {
                ctx.startActivity(appInfoIntent(ctx))
                "That screen is blocked here, so I opened App info. Tap " +
                    "'Display over other apps' (under Advanced) and switch it ON."
            } catch (t: Throwable) {
                "Could not open settings: ${t.message}. Open Settings > Apps > " +
                    "DRADATRO Helper > Display over other apps."
            }
        }
    }

    fun isShowing() = view != null

    /** Is Wireless debugging currently on? */
    fun wirelessDebuggingOn(ctx: Context): Boolean = try {
        // A missing setting reads as 0, and any failure reading it counts as off.
        Settings.Global.getInt(ctx.contentResolver, "adb_wifi_enabled", 0) == 1
    } catch (_: Throwable) {
        false
    }

    /** The goal to show and act on, in the order you meet these steps. */
    fun goal(ctx: Context): Goal {
        // Wi-Fi is checked first, so WIFI wins even when debugging is also off.
        if (!SetupFlow.wifiConnected(ctx)) return Goal.WIFI
        // A Shizuku binder that answers counts as this step being met, even with wireless
        // debugging off.
        if (!wirelessDebuggingOn(ctx) && !Shizuku.pingBinder()) return Goal.WIRELESS_DEBUGGING
        return Goal.BACK
    }

    private fun openGoal(ctx: Context, g: Goal) {
        when (g) {
            Goal.WIFI -> try {
                ctx.startActivity(ShizukuLink.wifiIntent())
            } catch (_: Throwable) {
                // If no Wi-Fi screen can be launched, the tap still lands somewhere by returning
                // to Helper.
                ctx.startActivity(ShizukuLink.helperIntent(ctx))
            }
            Goal.WIRELESS_DEBUGGING -> ShizukuLink.openWirelessDebugging(ctx)
            Goal.BACK -> ctx.startActivity(ShizukuLink.helperIntent(ctx))
        }
    }

    /** Re-evaluate on a short timer so the label tracks your progress
     *  through the missing steps while the button is up. */
    private fun startTicker(app: Context) {
        stopTicker()
        val r = object : Runnable {
            override fun run() {
                // Once the view is gone, the cast yields null and the runnable stops without
                // rescheduling itself.
                val tv = view as? TextView ?: return
                val g = goal(app)
                // Text is rewritten only when the goal changes, so a custom label from show stays
                // until the goal moves.
                if (g != currentGoal) {
                    currentGoal = g
                    tv.text = "↩  ${g.label}"
                }
                main.postDelayed(this, 2000)
            }
        }
        ticker = r
        main.postDelayed(r, 2000)
    }

    private fun stopTicker() {
        ticker?.let { main.removeCallbacks(it) }
        ticker = null
    }

    /** Show the floating button. `label` defaults to the smart goal. */
    @SuppressLint("ClickableViewAccessibility")
    fun show(ctx: Context, label: String? = null): Boolean {
        // true only means the show was queued. A refusal inside the post is reported through
        // lastReason.
        if (!canDraw(ctx)) return false
        val app = ctx.applicationContext
        main.post {
            try {
                // Showing while already shown is a no-op, so the auto-hide and the ticker are
                // never doubled.
                if (view != null) return@post
                val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val dp = app.resources.displayMetrics.density
                currentGoal = goal(app)
                val tv = TextView(app).apply {
                    text = "↩  ${label ?: currentGoal.label}"
                    setTextColor(Color.parseColor("#FF4D4D"))
                    textSize = 14f
                    typeface = Typeface.MONOSPACE
                    setPadding((16 * dp).toInt(), (12 * dp).toInt(), (16 * dp).toInt(), (12 * dp).toInt())
                    background = GradientDrawable().apply {
                        setColor(Color.parseColor("#E61E1E1E"))
                        setStroke((2 * dp).toInt(), Color.parseColor("#FF3B3B"))
                        cornerRadius = 28 * dp
                    }
                    elevation = 12 * dp
                }
                // NOT_FOCUSABLE leaves key and IME input with the app underneath.
                val lp = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT,
                ).apply {
                    // x and y are offsets from the top-right corner. At density 3 that is 36 px
                    // from the right and 288 px from the top.
                    gravity = Gravity.TOP or Gravity.END
                    x = (12 * dp).toInt()
                    y = (96 * dp).toInt()
                }

                // Drag to move, tap to act on the current goal. A real drag
                // moves the pill instead of launching.
                var dx = 0f
                var dy = 0f
                var sx = 0
                var sy = 0
                var moved = false
                tv.setOnTouchListener { _, e ->
                    when (e.action) {
                        MotionEvent.ACTION_DOWN -> {
                            dx = e.rawX; dy = e.rawY; sx = lp.x; sy = lp.y; moved = false
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val mx = (e.rawX - dx).toInt()
                            val my = (e.rawY - dy).toInt()
                            // The threshold is 12 raw pixels, not dp. Once passed, moved stays
                            // true until the next ACTION_DOWN.
                            if (abs(mx) > 12 || abs(my) > 12) moved = true
                            if (moved) {
                                lp.x = sx - mx   // gravity END: x counts from the right edge
                                lp.y = sy + my
                                try { wm.updateViewLayout(tv, lp) } catch (_: Throwable) {}
                            }
                        }
                        MotionEvent.ACTION_UP -> {
                            if (!moved) {
                                // Read the live goal at tap time, not a stale one.
                                val g = goal(app)
                                try { openGoal(app, g) } catch (_: Throwable) {}
                                // Other goals keep the button up so you can come back after
                                // finishing that step.
                                if (g == Goal.BACK) hide(app)   // leaving Helper: clear until re-armed
                            }
                        }
                        else -> return@setOnTouchListener false
                    }
                    true
                }
                wm.addView(tv, lp)
                view = tv
                startTicker(app)
                // Safety net even if never tapped. A pinned override stays up.
                if (!pinned(app)) {
                    hideTask = Runnable { hide(app) }
                    main.postDelayed(hideTask!!, ARM_WINDOW_MS)
                }
            } catch (t: Throwable) {
                // Leaving view null lets the next show try again.
                view = null
                lastReason = "Android refused the overlay: ${t.message ?: t.javaClass.simpleName}"
            }
        }
        return true
    }

    fun hide(ctx: Context) {
        val app = ctx.applicationContext
        main.post {
            // The timer and ticker are cancelled even when no view is up.
            hideTask?.let { main.removeCallbacks(it) }
            hideTask = null
            stopTicker()
            val v = view ?: return@post
            try {
                (app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(v)
            } catch (_: Throwable) {
            }
            view = null
        }
    }
}
