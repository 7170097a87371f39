/*
 * Builds the Helper screen as one vertical list in a ScrollView and keeps it in step with the
 * device. refresh re-derives the header and checklist from SetupFlow, the return button's last
 * reason and the app button labels. It runs on each resume, after each step action and when
 * Shizuku's binder or permission answer arrives. A tapped step goes through act, which, for steps
 * that open another screen, first arms the return button and asks AutoRun to keep the process
 * alive. Each resume and pause tells ReturnOverlay whether Helper is visible. The profile is
 * edited in nine fields that are read back by position on save.
 */
package com.dradatro.helper

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import rikka.shizuku.Shizuku

/**
 * The Helper screen, the launcher activity: the setup checklist, the return button and auto-run
 * switches, the related apps and the Wi-Fi / portal profile. Views are built in code.
 */
class MainActivity : Activity() {
    /**
     * Set only from RUN_AUTOMATION's result, and held by the activity, so it is false again
     * whenever the activity is created anew.
     */
    private var automationDone = false
    private lateinit var header: TextView
    private lateinit var rows: LinearLayout
    private lateinit var message: TextView
    private lateinit var reason: TextView
    /**
     * Kept with their app so that refresh can recompute each button's label.
     */
    private val appButtons = mutableListOf<Pair<DradatroApps.App, Button>>()
    /**
     * Filled in the order of the hint list in onCreate. saveProfile passes them to Profile's
     * constructor by index, so the two orders must match.
     */
    private val fields = mutableListOf<EditText>()
    private lateinit var asIs: CheckBox

    // Shizuku's binder arriving and its permission answer both change the checklist.
    private val onBinder = Shizuku.OnBinderReceivedListener { refresh() }
    private val onPermission = Shizuku.OnRequestPermissionResultListener { _, _ -> refresh() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // 16 dp in pixels, for example 32 px at density 2.0.
        val pad = (16 * resources.displayMetrics.density).toInt()
        list.setPadding(pad, pad, pad, pad)
        header = TextView(this).apply { textSize = 18f }
        rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        message = TextView(this)
        reason = TextView(this)
        list.addView(header)
        list.addView(rows)
        list.addView(message)
        list.addView(reason)
        list.addView(Switch(this).apply {
            text = "Pin the return button always-on"
            isChecked = ReturnOverlay.pinned(context)
            setOnCheckedChangeListener { _, on -> ReturnOverlay.setPinned(context, on) }
        })
        list.addView(Switch(this).apply {
            text = "Auto-run (keep-alive service)"
            isChecked = AutoRun.enabled(context)
            setOnCheckedChangeListener { _, on ->
                AutoRun.setEnabled(context, on)
                // Switching off also stops the service at once; switching on only records the
                // setting here.
                if (!on) AutoRun.stop(context)
            }
        })
        for (app in DradatroApps.all) {
            val b = Button(this).apply {
                typeface = Typeface.MONOSPACE   // DradatroApps.label lines up in a monospaced face
                isAllCaps = false
                setOnClickListener {
                    // Armed before leaving for the app, as leaving() does for steps, so the return
                    // button can come up once Helper pauses.
                    ReturnOverlay.arm(context)
                    say(DradatroApps.go(context, app))
                }
            }
            appButtons += app to b
            list.addView(b)
        }
        val p = Profile.load(this)
        for ((hint, value) in listOf(
            "Wi-Fi SSID" to p.ssid, "Wi-Fi password" to p.wifiPass, "Security" to p.security,
            "Portal URL" to p.portalUrl, "Portal user field" to p.portalUserField,
            "Portal user" to p.portalUser, "Portal password field" to p.portalPassField,
            "Portal password" to p.portalPass, "Portal extra" to p.portalExtra,
        )) {
            fields += EditText(this).apply { this.hint = hint; setText(value) }
            list.addView(fields.last())
        }
        asIs = CheckBox(this).apply { text = "Use as is"; isChecked = p.asIs }
        list.addView(asIs)
        list.addView(Button(this).apply {
            text = "Save profile"
            setOnClickListener { saveProfile() }
        })
        setContentView(ScrollView(this).apply { addView(list) })
        // The sticky form calls the listener at once if the binder has already arrived, so refresh
        // also runs for a Shizuku that is already up.
        Shizuku.addBinderReceivedListenerSticky(onBinder)
        Shizuku.addRequestPermissionResultListener(onPermission)
    }

    override fun onResume() {
        super.onResume()
        // Set before sync so that sync sees Helper as visible. The ping tells it whether Shizuku's
        // binder is alive.
        ReturnOverlay.helperVisible = true
        // Back in Helper, the trip is over: clear until re-armed.
        ReturnOverlay.disarm(this)
        ReturnOverlay.sync(this, Shizuku.pingBinder())
        refresh()
    }

    override fun onPause() {
        // Cleared before sync, so a pause with the button armed or pinned can put the button up.
        ReturnOverlay.helperVisible = false
        ReturnOverlay.sync(this, Shizuku.pingBinder())
        super.onPause()
    }

    override fun onDestroy() {
        // Removed here because the Shizuku client keeps its listeners in statics that outlive this
        // activity.
        Shizuku.removeBinderReceivedListener(onBinder)
        Shizuku.removeRequestPermissionResultListener(onPermission)
        super.onDestroy()
    }

    private fun refresh() {
        val wdOn = ReturnOverlay.wirelessDebuggingOn(this)
        val next = SetupFlow.next(this, wdOn, automationDone)
        header.text = "${SetupFlow.progress(next)}\n${SetupFlow.hint(next)}"
        // Rebound on each refresh, so a tap on the header acts on the step it currently shows.
        header.setOnClickListener { act(next) }
        // Rows are rebuilt from scratch, so no click handler keeps a stale step.
        rows.removeAllViews()
        for (row in SetupFlow.snapshot(this, wdOn)) {
            rows.addView(TextView(this).apply {
                text = (if (row.ok) "[x] " else "[ ] ") + row.step.label
                setOnClickListener { act(row.step) }
            })
        }
        reason.text = "Return button: ${ReturnOverlay.lastReason.ifEmpty { "may show" }}"
        for ((app, b) in appButtons) b.text = DradatroApps.label(this, app)
    }

    private fun act(step: SetupFlow.Step) {
        when (step) {
            SetupFlow.Step.ALLOW_OVERLAY -> {
                leaving(step)
                say(ReturnOverlay.openPermissionScreen(this))
            }
            // The client throws while Shizuku is not running.
            SetupFlow.Step.GRANT_PERMISSION -> runCatching { Shizuku.requestPermission(REQUEST_CODE) }
                .onFailure { say("Start Shizuku first, then tap again.") }
            SetupFlow.Step.WIRELESS_DEBUGGING -> {
                leaving(step)
                ShizukuLink.openWirelessDebugging(this)
            }
            SetupFlow.Step.RUN_AUTOMATION -> {
                // Takes whatever ensureRunning returns. With auto-run off it stays false, and
                // SetupFlow keeps offering this step.
                automationDone = AutoRun.ensureRunning(this, "automation")
                if (!automationDone) say("Auto-run is off. Switch it on below, then tap again.")
            }
            else -> SetupFlow.humanIntent(this, step)?.let {
                // Reached only when SetupFlow gives an intent for the step; a null intent leaves
                // only the refresh below.
                leaving(step)
                startActivity(it)
            }
        }
        // Runs after every action, failed ones included, so the header moves on as soon as the
        // device state does.
        refresh()
    }

    /** Before Helper sends you elsewhere: the return button may come up, the process stays alive. */
    private fun leaving(step: SetupFlow.Step) {
        ReturnOverlay.arm(this)
        // The step's label becomes the "why" that the keep-alive notification shows.
        AutoRun.ensureRunning(this, step.label)
    }

    private fun saveProfile() {
        val f = fields.map { it.text.toString() }
        // f[0] to f[8] follow the field order built in onCreate; the checkbox gives the tenth
        // value.
        Profile.save(this, Profile(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], asIs.isChecked))
        say("Profile saved.")
    }

    private fun say(text: String) {
        message.text = text
    }

    private companion object {
        const val REQUEST_CODE = 1
    }
}
