package com.obtevan.myandroidauto

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.obtevan.myandroidauto.account.Account
import com.obtevan.myandroidauto.account.LoginActivity

/**
 * The phone's header strip, shown at the top of a screen. It carries the top line from
 * app_header.xml, the live connection PIN and the account chip.
 *
 * Delivered as a wrapper view (attach) that repositions the activity's existing root inside a
 * header strip, so no activity layout has to change.
 */
object AppHeader {

    /** Swap the content root for a header-strip wrapper holding the original root, and wire the
     *  PIN + account chip. `showAccount=false` hides the chip but still shows the PIN. No-op if
     *  the header is already attached. Wrapped in try/catch: a view hiccup must never stop an
     *  activity. */
    fun attach(activity: Activity, showAccount: Boolean = true) {
        try {
            val content = activity.findViewById<ViewGroup>(android.R.id.content)
            // An existing header means this activity is already wrapped. Wrapping again would nest
            // a second strip.
            if (content.findViewById<View>(R.id.appHeader) != null) return
            // No child yet means setContentView has not run, so there is nothing to wrap.
            val screen = content.getChildAt(0) ?: return
            // A view can have only one parent, so the root must be detached before it goes into
            // the wrapper.
            content.removeView(screen)

            val wrapper = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(activity.getColor(R.color.bg))
            }
            // Inflated first, so the header sits above the screen in the vertical layout.
            LayoutInflater.from(activity).inflate(R.layout.app_header, wrapper, true)
            // Zero height with weight 1 lets the screen take all the height the header leaves.
            wrapper.addView(screen, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            content.addView(wrapper, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

            // Must follow addView, because bindPin finds the label through the activity, which
            // only sees views attached to content.
            bindPin(activity)
            val chip = wrapper.findViewById<TextView>(R.id.accountName)
            if (!showAccount) chip.visibility = View.GONE else bindAccount(activity, chip)
        } catch (e: Exception) { /* best effort */ }
    }

    /** Keep the PIN label live while the activity lives. The prefs listener is only weakly
     *  referenced by the prefs, so it is anchored in the view's tag instead. */
    fun bindPin(activity: Activity) {
        val pinView = activity.findViewById<TextView>(R.id.headerPin) ?: return
        val prefs = activity.getSharedPreferences("carsession", Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "pin") showPin(prefs, pinView, activity)
        }
        pinView.tag = listener
        prefs.registerOnSharedPreferenceChangeListener(listener)
        showPin(prefs, pinView, activity)
    }

    private fun showPin(prefs: SharedPreferences, pinView: TextView, activity: Activity) {
        val pin = prefs.getString("pin", "") ?: ""
        pinView.text = activity.getString(R.string.header_pin, pin)
        // An empty or unset PIN hides the label instead of showing a bare prefix.
        pinView.visibility = if (pin.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun bindAccount(activity: Activity, chip: TextView) {
        if (Account.loggedIn(activity)) {
            chip.text = activity.getString(R.string.account_logged_in, Account.name(activity))
            chip.setOnClickListener(null)
        } else {
            chip.text = activity.getString(R.string.account_log_in)
            chip.setOnClickListener {
                activity.startActivity(Intent(activity, LoginActivity::class.java))
            }
        }
    }
}
