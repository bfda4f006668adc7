package com.obtevan.myandroidauto.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.obtevan.myandroidauto.AppHeader
import com.obtevan.myandroidauto.MainActivity
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.carlink.CarLinkService
import org.json.JSONObject

/**
 * The passwordless account screen: enter your email, then the 6-digit code
 * we send you, then (first time only) your name and mobile — then the app
 * restarts signed in.
 */
class LoginActivity : Activity() {

    private val main = Handler(Looper.getMainLooper())
    /**
     * The step numbers do not follow the flow order (email, code, then profile). next() and show()
     * switch on the named constants.
     */
    private var step = STEP_EMAIL          // 0 = email, 1 = new profile, 2 = code
    private var busy = false
    private var pendingToken = ""

    private lateinit var message: TextView
    private lateinit var email: EditText
    private lateinit var name: EditText
    private lateinit var mobile: EditText
    private lateinit var code: EditText
    private lateinit var button: Button
    private lateinit var newBox: LinearLayout
    private lateinit var codeBox: LinearLayout
    private lateinit var resend: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dp = resources.displayMetrics.density
        // Pixel sizes scale with density. For example, at a density of 2.75, 24 dp becomes 66 px.
        val pad = (24 * dp).toInt()
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, (20 * dp).toInt(), pad, pad)
        }

        content.addView(TextView(this).apply {
            text = getString(R.string.login_title)
            setTextColor(Color.WHITE)
            textSize = 28f
            typeface = Typeface.DEFAULT_BOLD
        })
        content.addView(TextView(this).apply {
            text = getString(R.string.login_hint)
            setTextColor(0xFF9AA4B2.toInt())
            textSize = 15f
        }, lp(dp, top = 6))

        email = field(dp, R.string.login_email,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        content.addView(email, lp(dp, top = 24))

        // Shown only for first-time sign-ups.
        newBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        newBox.addView(TextView(this).apply {
            text = getString(R.string.login_new)
            setTextColor(0xFF00E5A0.toInt())
            textSize = 15f
        }, lp(dp, top = 16))
        name = field(dp, R.string.login_name, InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        newBox.addView(name, lp(dp))
        mobile = field(dp, R.string.login_mobile, InputType.TYPE_CLASS_PHONE)
        newBox.addView(mobile, lp(dp))

        // Shown once the code has been sent.
        codeBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        codeBox.addView(TextView(this).apply {
            text = getString(R.string.login_code_sent)
            setTextColor(0xFF9AA4B2.toInt())
            textSize = 15f
        }, lp(dp, top = 16))
        code = field(dp, R.string.login_code, InputType.TYPE_CLASS_NUMBER)
        code.textSize = 24f
        code.letterSpacing = 0.3f
        code.gravity = Gravity.CENTER
        codeBox.addView(code, lp(dp))
        resend = TextView(this).apply {
            text = getString(R.string.login_resend)
            setTextColor(0xFF00E5A0.toInt())
            textSize = 15f
            setPadding(0, (12 * dp).toInt(), 0, (4 * dp).toInt())
            // Resend goes through the same start call. The only difference is the "resent" message
            // once it succeeds.
            setOnClickListener { if (!busy) start(resend = true) }
        }
        codeBox.addView(resend, lp(dp, top = 4))
        content.addView(codeBox, lp(dp, top = 0))
        content.addView(newBox, lp(dp, top = 0))

        button = Button(this).apply {
            isAllCaps = false
            textSize = 17f
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                cornerRadius = 30 * dp
                setColor(0xFF1FA37A.toInt())
            }
            setOnClickListener { next() }
        }
        // -1 is MATCH_PARENT, so the button spans the full width at a fixed 56 dp height.
        content.addView(button, LinearLayout.LayoutParams(-1, (56 * dp).toInt()).apply {
            topMargin = (24 * dp).toInt()
        })

        message = TextView(this).apply {
            setTextColor(0xFFFFB74D.toInt())
            textSize = 15f
        }
        content.addView(message, lp(dp, top = 16))

        // Leaves the screen without signing in.
        content.addView(TextView(this).apply {
            text = getString(R.string.login_guest)
            setTextColor(0xFF9AA4B2.toInt())
            textSize = 16f
            gravity = Gravity.CENTER
            val p = (14 * dp).toInt()
            setPadding(p, p, p, p)
            setOnClickListener { finish() }
        }, lp(dp, top = 8))

        val scroll = ScrollView(this).apply {
            setBackgroundColor(0xFF101418.toInt())
            addView(content)
        }
        setContentView(scroll)
        AppHeader.attach(this, false)
        show()
    }

    /** A rounded dark text box. */
    private fun field(dp: Float, hint: Int, type: Int): EditText = EditText(this).apply {
        setHint(hint)
        inputType = type
        setSingleLine()
        setTextColor(Color.WHITE)
        setHintTextColor(0xFF8E9AA3.toInt())
        textSize = 17f
        val p = (14 * dp).toInt()
        setPadding(p, p, p, p)
        background = GradientDrawable().apply {
            cornerRadius = 14 * dp
            setColor(0xFF1B2228.toInt())
        }
    }

    private fun lp(dp: Float, top: Int = 12) =
        LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = (top * dp).toInt()
        }

    /** Which boxes are visible follows [step]. */
    private fun show() {
        // At most one of the two boxes is visible, since step holds a single value.
        newBox.visibility = if (step == STEP_NEW) View.VISIBLE else View.GONE
        codeBox.visibility = if (step == STEP_CODE) View.VISIBLE else View.GONE
        // The email field is locked outside the email step. That way the address verify() re-reads
        // is the one the code was sent to.
        email.isEnabled = step == STEP_EMAIL
        button.text = getString(when (step) {
            STEP_CODE -> R.string.login_verify
            STEP_NEW -> R.string.login_save_profile
            else -> R.string.login_send_code
        })
        button.alpha = if (busy) 0.5f else 1f
    }

    /** The button does whatever the current step needs next. */
    private fun next() {
        if (busy) return
        message.text = ""
        when (step) {
            STEP_EMAIL -> start(resend = false)
            STEP_CODE -> verify()
            STEP_NEW -> saveProfile()
        }
    }

    /** Step 1: send the code to this email. */
    private fun start(resend: Boolean) {
        val address = email.text.toString().trim()
        // The format is checked locally, so a malformed address never reaches the server.
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            message.text = getString(R.string.login_bad_email); return
        }
        runAsync(work = {
            Account.call("start", JSONObject().put("email", address))
        }, done = {
            step = STEP_CODE
            code.setText("")
            code.requestFocus()
            if (resend) message.text = getString(R.string.login_resent)
            show()
        })
    }

    /** Step 2: check the code. New accounts get one more step; an
     *  existing one hands over right away. */
    private fun verify() {
        val typed = code.text.toString().trim()
        // The check is on length only, after trimming. For example, "12345" fails here without a
        // server call.
        if (typed.length != 6) {
            message.text = getString(R.string.login_bad_code); return
        }
        // This equals the address used in start(), because the field cannot be edited during the
        // code step.
        val address = email.text.toString().trim()
        runAsync(work = {
            val result = Account.call(
                "verify", JSONObject().put("email", address).put("code", typed))
            val token = result.getString("token")
            if (result.optBoolean("needsProfile")) {
                // A null second value means the account still needs a profile. The token is kept
                // in pendingToken for the profile call.
                Pair(token, null)
            } else {
                // This runs on the worker thread because handOver makes its own server calls and
                // blocks.
                handOver(token, result.getJSONObject("user"))
                Pair(token, true)
            }
        }, done = { (token, signedIn) ->
            if (signedIn == true) {
                restartApp(this)
            } else {
                pendingToken = token
                step = STEP_NEW
                name.requestFocus()
                show()
            }
        })
    }

    /** Step 3: first-timers add who they are, then the app restarts. */
    private fun saveProfile() {
        val who = name.text.toString().trim()
        val phone = mobile.text.toString().trim()
        // The phone number needs at least 6 characters after trimming, and the name must not be
        // blank.
        if (who.isEmpty() || phone.length < 6) {
            message.text = getString(R.string.login_need_details); return
        }
        // The token is read on the main thread before the worker starts.
        val token = pendingToken
        runAsync(work = {
            val result = Account.call("profile", JSONObject()
                .put("token", token).put("name", who).put("mobile", phone))
            handOver(token, result.getJSONObject("user"))
        }, done = { restartApp(this) })
    }

    /** Bring the account's saved data onto this phone (or start blank
     *  for a new account), then flip to signed-in. Runs off the main
     *  thread — it talks to the server. */
    private fun handOver(token: String, user: JSONObject) {
        // A missing "data" object means the account has nothing saved yet. That null drives the
        // three branches below.
        val saved = Account.call("get", JSONObject().put("token", token))
            .optJSONObject("data")
        val app = applicationContext
        // Stop the car link before the data is swapped.
        try {
            // Any failure to start the service is ignored so sign-in still goes ahead.
            app.startService(Intent(app, CarLinkService::class.java)
                .setAction("com.obtevan.myandroidauto.carlink.STOP"))
        } catch (_: Exception) { }
        // Keep whatever guest setup is here; it comes back on log out.
        UserData.keepGuestData(app)
        if (saved != null) {
            UserData.restore(app, saved)          // their own saved setup
        } else if (!Account.phoneDataClaimed(app)) {
            // First account on this phone keeps the current setup; only
            // the "tripsync" preferences are cleared.
            app.getSharedPreferences("tripsync", MODE_PRIVATE).edit().clear().commit()
        } else {
            UserData.clear(app)                    // new account: start blank
        }
        // This must come after the phoneDataClaimed check above. Only the first account on a phone
        // keeps the existing setup; later new accounts start blank.
        Account.claimPhoneData(app)
        Account.saveLogin(app, token, user)
        // A brand-new account gets the current setup saved to its cloud
        // right away.
        if (saved == null) try {
            // An upload failure is ignored. The login was already saved above, so sign-in still
            // completes.
            UserData.upload(app)
        } catch (_: Exception) { }
    }

    /** Run blocking account work off the main thread, then report back on it. */
    private fun <T> runAsync(work: () -> T, done: (T) -> Unit) {
        // Setting busy here blocks the button and resend until the worker reports back. show()
        // dims the button to half opacity meanwhile.
        busy = true
        show()
        Thread {
            // Only Exception is caught. An Error thrown by the work is not reported through
            // message.
            val result = try {
                Result.success(work())
            } catch (e: Exception) {
                Result.failure(e)
            }
            main.post {
                // busy is cleared before done runs, so the show() calls inside done draw the
                // button at full opacity.
                busy = false
                show()
                result.onSuccess(done)
                result.exceptionOrNull()?.let {
                    // The server's error text is shown as-is; the generic string is used only when
                    // the exception has no message.
                    message.text = it.message ?: getString(R.string.login_failed)
                }
            }
        }.start()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        // Backing out of the code step returns to the email step;
        // otherwise the screen closes.
        if (step == STEP_CODE) {
            step = STEP_EMAIL; message.text = ""; show()
        } else super.onBackPressed()
    }

    companion object {
        private const val STEP_EMAIL = 0
        private const val STEP_NEW = 1
        private const val STEP_CODE = 2

        /** Should THIS launch offer the login screen? Only the very first
         *  time the app opens on a phone that has never signed in and
         *  never been asked. */
        fun firstOpen(context: Context): Boolean {
            // A signed-in phone is never offered the screen.
            if (Account.loggedIn(context)) return false
            val prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE)
            if (prefs.getBoolean("offered", false)) return false
            // Marked before returning true, so the screen is offered at most once per install,
            // even if the user leaves as a guest.
            prefs.edit().putBoolean("offered", true).apply()
            return true
        }

        /** Fully restart the app: a fresh task and a fresh process, so no
         *  in-memory state survives the account change. */
        fun restartApp(activity: Activity) {
            val launch = Intent(activity, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity.startActivity(launch)
            activity.finishAffinity()
            // Ending the process means no in-memory account state reaches the new launch. The
            // launch intent is already handed to the system, so MainActivity starts in a fresh
            // process.
            Runtime.getRuntime().exit(0)
        }

        /** The Log out button: save this phone's data to the account, sign
         *  it out and start over as a guest with the guest's own local
         *  data. */
        fun logOut(activity: Activity, onError: (String) -> Unit) {
            val app = activity.applicationContext
            Thread {
                // 1. Save everything to the account first.
                val failure = try {
                    UserData.upload(app)
                    null
                } catch (e: Exception) { e.message ?: "Could not reach the server" }
                Handler(Looper.getMainLooper()).post {
                    // If the upload fails, logout stops here. Nothing is cleared and the phone
                    // stays signed in.
                    if (failure != null) { onError(failure); return@post }
                    // 2. Tell the server, best effort.
                    val token = Account.token(app)
                    // The logout request is not awaited. It only has until the restart ends the
                    // process.
                    Thread {
                        try { Account.call("logout", JSONObject().put("token", token)) }
                        catch (_: Exception) { }
                    }.start()
                    // 3. Back to the guest's own setup.
                    try {
                        activity.startService(Intent(activity, CarLinkService::class.java)
                            .setAction("com.obtevan.myandroidauto.carlink.STOP"))
                    } catch (_: Exception) { }
                    UserData.restoreGuestData(app)
                    // Clear the saved video data too.
                    app.getSharedPreferences("video", Context.MODE_PRIVATE).edit().clear().commit()
                    Account.forget(app)
                    // restartApp ends the process, so the 1.5 s delay gives the logout thread
                    // above that long to send its request.
                    Handler(Looper.getMainLooper()).postDelayed({
                        restartApp(activity)
                    }, 1500)
                }
            }.start()
        }

        /** Delete account: the server erases the account; we then end this
         *  phone's access (stop the car link, restore the guest's own setup,
         *  forget the account) and restart into guest mode. */
        fun deleteAccount(activity: Activity, onError: (String) -> Unit) {
            val app = activity.applicationContext
            Thread {
                val failure = try {
                    Account.call("delete", JSONObject().put("token", Account.token(app)))
                    null
                } catch (e: Exception) { e.message ?: "Could not reach the server" }
                Handler(Looper.getMainLooper()).post {
                    // If the server delete fails, nothing on the phone changes and the account
                    // stays signed in.
                    if (failure != null) { onError(failure); return@post }
                    try {
                        activity.startService(Intent(activity, CarLinkService::class.java)
                            .setAction("com.obtevan.myandroidauto.carlink.STOP"))
                    } catch (_: Exception) { }
                    UserData.restoreGuestData(app)
                    app.getSharedPreferences("video", Context.MODE_PRIVATE).edit().clear().commit()
                    Account.forget(app)
                    restartApp(activity)
                }
            }.start()
        }
    }
}
