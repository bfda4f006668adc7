/*
 * Keeps the home screen in step with the car link through LinkedActivity's one-second tick. Each
 * tick may hand over a new session, which calls onLinked and its location request; refresh then
 * redraws the link, music, navigation and engine cards from that session, or from none. Taps on
 * session controls go through act, which drops them without a session and otherwise runs them and
 * redraws at once. The PIN, auto-link, OBD and photo settings go straight to preferences or to the
 * ObdLink and PhotoSource helpers, so they work with or without a session. Account edits run off
 * the main thread through call and report back through dialogs and ShowError.
 */
package com.obtevan.myandroidauto

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.obtevan.myandroidauto.account.Account
import com.obtevan.myandroidauto.account.LoginActivity
import com.obtevan.myandroidauto.account.UserData
import com.obtevan.myandroidauto.carlink.CarLinkService
import com.obtevan.myandroidauto.carlink.CarSession
import com.obtevan.myandroidauto.carlink.PhotoSource
import com.obtevan.myandroidauto.obd.ObdActivity
import com.obtevan.myandroidauto.obd.ObdAdapterPicker
import com.obtevan.myandroidauto.obd.ObdLink
import com.obtevan.myandroidauto.obd.ObdMonitorPicker
import com.obtevan.myandroidauto.trips.TripsActivity
import org.json.JSONObject

/**
 * The launcher and home screen: one column of cards for the car link, what plays, navigation, the
 * engine sound, the OBD settings, the photo folder and the account. Controls act on the link's
 * session through the small action classes; refresh redraws the cards every second.
 */
class MainActivity : LinkedActivity() {
    /**
     * Shares the "carsession" preferences file with the rest of the link. It is lazy, so the file
     * is opened only on first use, once the activity has a context.
     */
    private val prefs by lazy { getSharedPreferences("carsession", MODE_PRIVATE) }

    /** The link starts with this screen unless the user turned that off. */
    override val startsLink: Boolean get() = prefs.getBoolean("autoLink", true)

    /**
     * Posted on the shared handler in onResume and removed in onPause, so it runs only while the
     * screen is in front.
     */
    private val obdTick = ObdTickRunnable(this)
    /**
     * Limits the location prompt to one request per activity instance, even when the user declines
     * it.
     */
    private var askedLocation = false
    private lateinit var carLink: Button
    private lateinit var playPause: ImageButton
    private lateinit var volumeBar: SeekBar
    private lateinit var timeline: SeekBar
    private lateinit var accountButton: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loaded before any view reads the account, since showAccount and the first-open check
        // below depend on it.
        Account.load(applicationContext)
        setContentView(R.layout.activity_main)
        AppHeader.attach(this)
        SplashView.showOnce(findViewById(android.R.id.content), R.drawable.splash_car, getString(R.string.phone_tagline))

        carLink = findViewById(R.id.carLink)
        // The same button starts or stops the link, depending on whether a session is held right
        // now.
        carLink.setOnClickListener { if (session == null) startLink() else stopLink() }
        findViewById<EditText>(R.id.pairingPin).apply {
            setText(prefs.getString("pin", ""))
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                // Typing "123" shows the error and leaves the last stored PIN in place; a fourth
                // digit then stores "1234".
                override fun afterTextChanged(s: Editable) {
                    // An empty PIN turns pairing off; a short one is not stored.
                    if (s.isEmpty() || s.length >= 4) prefs.edit().putString("pin", s.toString()).apply()
                    else error = getString(R.string.pin_too_short)
                }
            })
        }
        // The box is disabled while there is no session. When showLink syncs it to a session, this
        // listener fires with the value the session already has.
        findViewById<CheckBox>(R.id.acceptCars).setOnCheckedChangeListener { _, on -> act(SetAcceptingCars(on)) }
        findViewById<CheckBox>(R.id.autoLink).apply {
            // The saved value is set before the listener is attached, so showing it does not write
            // it back.
            isChecked = startsLink
            setOnCheckedChangeListener { _, on -> prefs.edit().putBoolean("autoLink", on).apply() }
        }
        opens(R.id.carLog, CarLogActivity::class.java)
        opens(R.id.fabObd, ObdActivity::class.java)
        opens(R.id.fabNav, NavActivity::class.java)
        opens(R.id.fabMusic, MusicActivity::class.java)
        opens(R.id.phoneDash, PhoneDashActivity::class.java)
        opens(R.id.openTrips, TripsActivity::class.java)

        playPause = findViewById(R.id.playPause)
        clicks(R.id.playPause, TogglePlayback(this))
        clicks(R.id.prev, PreviousTrack)
        clicks(R.id.next, NextTrack)
        clicks(R.id.shuffleButton, ToggleShuffle)
        clicks(R.id.mute, ToggleMuted)
        clicks(R.id.volumeUp, VolumeUp)
        clicks(R.id.volumeDown, VolumeDown)
        clicks(R.id.outputSwitch, ToggleOutput)
        volumeBar = findViewById(R.id.volumeBar)
        // Only drags by hand reach the session. When refresh moves the bar it reports fromUser
        // false, so nothing is sent back.
        volumeBar.setOnSeekBarChangeListener(onSlide { _, user -> if (user) act(SetVolumeFromBar(volumeBar)) })
        timeline = findViewById(R.id.timeline)
        // Seeks once, when the finger lifts, and not on every step of the drag.
        timeline.setOnSeekBarChangeListener(onSlide(done = { act(SeekToProgress(timeline)) }) { _, _ -> })
        clicks(R.id.navReroute, Reroute)
        clicks(R.id.navStop, StopNavigation)
        clicks(R.id.engineToggle, ToggleEngineSound)
        findViewById<View>(R.id.engineCar).setOnClickListener { pickEngine() }

        obdSettings()
        findViewById<View>(R.id.photoFolder).setOnClickListener { editPhotos() }
        showPhotos()

        accountButton = findViewById(R.id.accountButton)
        accountButton.setOnClickListener {
            // A signed-in user gets the edit dialog; anyone else goes to the login screen, whose
            // outcome showAccount picks up in onResume.
            if (Account.loggedIn(this)) editAccount()
            else startActivity(Intent(this, LoginActivity::class.java))
        }
        findViewById<View>(R.id.accountLogOut).setOnClickListener {
            toast(getString(R.string.account_logging_out))
            LoginActivity.logOut(this, AccountLogOutErrorHandler(this))
        }
        findViewById<View>(R.id.accountDelete).setOnClickListener {
            confirm(R.string.account_delete_title, getString(R.string.account_delete_warning),
                R.string.account_delete, {
                    toast(getString(R.string.account_deleting))
                    LoginActivity.deleteAccount(this, ShowError(this))
                }, NoOpAction)
        }
        showAccount()
        if (LoginActivity.firstOpen(this)) {
            confirm(R.string.login_title, getString(R.string.login_hint), R.string.account_log_in,
                ClickButton(accountButton), NoOpAction)
        }
        // Draws every card once with no session, because the first tick only comes after onStart.
        refresh()
        // Handles an OBD-settings request carried by the launching intent; onNewIntent handles
        // later ones.
        showObdSettings(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent return this one, not the intent
        // the activity was created with.
        setIntent(intent)
        showObdSettings(intent)
    }

    override fun onResume() {
        super.onResume()
        // Returning from the login screen lands here, so the account card is redrawn.
        showAccount()
        handler.post(obdTick)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(obdTick)
        // Called on every pause, so each time the user leaves this screen UserData.uploadSoon is
        // asked to upload.
        UserData.uploadSoon(this)
    }

    override fun onLinked() {
        // Each new session asks for location, unless it is already granted or was already asked
        // for.
        askLocation()
    }

    // MARK: the link

    private fun startLink() {
        // Starting the service lets a session appear, and the next tick picks it up.
        startService(Intent(this, CarLinkService::class.java))
        askLocation()
    }

    private fun stopLink() {
        startService(Intent(this, CarLinkService::class.java).setAction(CarLinkService.ACTION_STOP))
    }

    /** The link feeds the phone's own position to navigation and trips once it may. */
    private fun askLocation() {
        // Returns early if this instance already asked, or if fine location is already granted.
        if (askedLocation || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED) return
        askedLocation = true
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        // The location branch starts navigation whatever the user answered, but only when a
        // session exists.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Navigation listens for fixes only once it may.
        if (requestCode == REQUEST_LOCATION) session?.nav?.start()
        if (requestCode == REQUEST_BLUETOOTH) {
            // As on the OBD screen: restart the link and go back through the picker.
            session?.obd?.restart()
            chooseAdapter()
        }
    }

    /** Runs [action] on the session, when there is one, and shows its effect at once. */
    private fun act(action: (CarSession) -> Unit) {
        // A tap with no session is dropped without any message.
        val s = session ?: return
        action(s)
        // Redraws at once instead of waiting up to a second for the next tick.
        refresh()
    }

    private fun clicks(id: Int, action: (CarSession) -> Unit) =
        findViewById<View>(id).setOnClickListener { act(action) }

    private fun opens(id: Int, screen: Class<*>) =
        findViewById<View>(id).setOnClickListener { startActivity(Intent(this, screen)) }

    /**
     * done runs when the finger lifts and does nothing by default. moved gets every progress
     * change, together with whether the user made it.
     */
    private fun onSlide(done: () -> Unit = {}, moved: (Int, Boolean) -> Unit) =
        object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) = moved(progress, fromUser)
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) = done()
        }

    /** Whether what plays can be heard: the car plays it, or the phone does. */
    fun heard(s: CarSession): Boolean = (s.isCarConnected() && s.output == "car") || s.phonePlaying

    override fun refresh() {
        val s = session
        showLink(s)
        showMusic(s)
        showNav(s)
        showEngine(s)
    }

    private fun showLink(s: CarSession?) {
        // Branch order matters. A connected car reads as connected even while new cars are
        // refused, and "blocked" shows only while waiting with cars refused.
        val (state, status, colour) = when {
            s == null -> Triple(R.string.carlink_state_off, R.string.carlink_status_off, R.color.off)
            s.isCarConnected() -> Triple(R.string.carlink_state_connected, R.string.carlink_status_connected, R.color.ok)
            !s.acceptingCars -> Triple(R.string.carlink_state_waiting, R.string.carlink_status_blocked, R.color.danger)
            else -> Triple(R.string.carlink_state_waiting, R.string.carlink_status_waiting, R.color.waiting)
        }
        text(R.id.carLinkState, getString(state))
        text(R.id.carLinkStatus, getString(status))
        findViewById<TextView>(R.id.carLinkDot).setTextColor(getColor(colour))
        carLink.setText(if (s == null) R.string.carlink_start else R.string.carlink_stop_button)
        findViewById<CheckBox>(R.id.acceptCars).apply {
            isEnabled = s != null
            // Touches the box only when it differs, since setting isChecked fires its listener.
            if (s != null && isChecked != s.acceptingCars) isChecked = s.acceptingCars
        }
    }

    private fun showMusic(s: CarSession?) {
        // With no session, music and item are null, so the placeholder texts and a volume of 100
        // are shown.
        val music = s?.musicJson()
        val item = music?.optJSONObject("item")
        text(R.id.nowTitle, item?.optString("title") ?: getString(R.string.nothing_playing))
        text(R.id.nowArtist, item?.optString("artist") ?: getString(R.string.nothing_playing_hint))
        // The pause icon needs both playback and a place where it can be heard; playback on a
        // disconnected car with output "car" shows play.
        val playing = s != null && s.isPlaying() && heard(s)
        playPause.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        text(R.id.playCaption, getString(if (playing) R.string.pause else R.string.play))
        val volume = music?.optInt("volume", 100) ?: 100
        // Setting progress here reports fromUser false, so the volume listener sends nothing back.
        volumeBar.progress = volume
        text(R.id.volumeText, getString(R.string.percent, volume))
        // A lit button is on, a dim one off.
        findViewById<View>(R.id.mute).alpha = if (music?.optBoolean("muted") == true) 1f else 0.5f
        findViewById<View>(R.id.shuffleButton).alpha = if (s?.shuffle == true) 1f else 0.5f
        text(R.id.outputSwitch, getString(
            if (s?.output == "phone") R.string.output_on_phone else R.string.output_on_car))
        val duration = music?.optLong("durationMs") ?: 0L
        findViewById<View>(R.id.timelineRow).visibility = if (item != null && duration > 0) View.VISIBLE else View.GONE
        // The bar counts milliseconds, as CarSession.seek takes them.
        if (item != null && duration > 0 && !timeline.isPressed) {
            // Skipped while pressed so the tick does not pull the thumb from under the finger. max
            // is set before progress so the position is not clamped to an older, shorter max.
            timeline.max = duration.toInt()
            timeline.progress = music!!.optLong("positionMs").toInt()
            text(R.id.timePosition, clock(timeline.progress))
            text(R.id.timeDuration, clock(timeline.max))
        }
    }

    /**
     * Gives minutes and seconds: 125000 ms gives "2:05", and 3600000 ms gives "60:00".
     */
    private fun clock(ms: Int) = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

    private fun showNav(s: CarSession?) {
        val nav = s?.nav
        text(R.id.navStatus, when {
            nav == null -> getString(R.string.nav_card_off)
            // Driving is tested before the route preview, so a route that is being driven never
            // shows as a preview.
            nav.navigating -> getString(R.string.nav_card_driving, nav.destination?.name ?: "")
            nav.route != null -> getString(R.string.nav_card_preview, nav.destination?.name ?: "")
            else -> getString(R.string.nav_card_idle)
        })
        val driving = if (nav?.navigating == true) View.VISIBLE else View.GONE
        findViewById<View>(R.id.navReroute).visibility = driving
        findViewById<View>(R.id.navStop).visibility = driving
    }

    private fun showEngine(s: CarSession?) {
        // Only a car that reports engine sounds has this card.
        findViewById<View>(R.id.engineCard).visibility = if (s?.engines.isNullOrEmpty()) View.GONE else View.VISIBLE
        // The visibility line above already handles a null session through isNullOrEmpty; from
        // here on a session is present.
        if (s == null) return
        text(R.id.engineToggle, getString(if (s.engineOn) R.string.engine_on else R.string.engine_off))
        // An engine index outside the list shows the pick prompt instead of a name.
        text(R.id.engineCar, s.engines.getOrNull(s.engine) ?: getString(R.string.engine_pick))
        val rpm = s.obd.rpm
        // With no RPM reading yet, its own text is shown; a reading is shown truncated to a whole
        // number.
        text(R.id.engineRpm, if (rpm == null) getString(R.string.engine_no_rpm) else getString(R.string.engine_rpm, rpm.toInt()))
    }

    private fun pickEngine() {
        // With no session there is no list to pick from; the chosen index reaches the session
        // through act.
        val names = session?.engines ?: return
        AlertDialog.Builder(this, DIALOG).setTitle(R.string.engine_pick)
            .setItems(names.toTypedArray()) { _, i -> act(PickEngine(i)) }
            .show()
    }

    private fun text(id: Int, value: String) { findViewById<TextView>(id).text = value }

    // MARK: OBD settings

    private fun obdSettings() {
        val maxLabel = findViewById<TextView>(R.id.maxSpeedLabel)
        // Zero means the limit is off. The label follows every change, but only moves made by hand
        // are saved.
        fill(R.id.maxSpeed, ObdLink.maxSpeed(this), onSlide { v, user ->
            maxLabel.text = if (v == 0) getString(R.string.max_speed_off) else getString(R.string.max_speed, v)
            if (user) ObdLink.setMaxSpeed(this, v)
        })
        val minLabel = findViewById<TextView>(R.id.minMileageLabel)
        fill(R.id.minMileage, ObdLink.minMileage(this), onSlide { v, user ->
            minLabel.text = if (v == 0) getString(R.string.min_mileage_off) else getString(R.string.min_mileage, v)
            if (user) ObdLink.setMinMileage(this, v)
        })
        // The bar holds the size minus 20, so a saved size of 30 sits at progress 10 and the bar's
        // zero stands for 20.
        fill(R.id.mileageSize, ObdLink.mileageSize(this) - 20,
            MileageSizeListener(findViewById(R.id.mileageSizeLabel), this))
        fill(R.id.mileageVisibility, ObdLink.mileageVisibility(this),
            MileageVisibilityListener(findViewById(R.id.mileageVisibilityLabel), this))
        findViewById<CheckBox>(R.id.obdBeep).apply {
            isChecked = ObdLink.beep(this@MainActivity)
            setOnCheckedChangeListener { _, on -> ObdLink.setBeep(this@MainActivity, on) }
        }
        findViewById<View>(R.id.obdLinkPick).setOnClickListener { chooseAdapter() }
        findViewById<View>(R.id.obdMonitor).setOnClickListener { ObdMonitorPicker.show(this) {} }
        findViewById<View>(R.id.obdLinkConnect).setOnClickListener {
            val obd = session?.obd
            // Order matters. With no adapter chosen the picker opens even without a session;
            // otherwise the link is started first and only then toggled.
            when {
                ObdLink.target(this).isEmpty() -> chooseAdapter()
                obd == null -> startLink()
                obd.isRunning() -> obd.stop()
                else -> obd.start()
            }
            showObdLink()
        }
    }

    /** Sets a slider from its saved value; the listener labels it but, not moved by hand, saves nothing. */
    private fun fill(id: Int, value: Int, listener: SeekBar.OnSeekBarChangeListener) {
        val bar = findViewById<SeekBar>(id)
        // The listener is attached before progress is set, then called by hand, because SeekBar
        // reports no change when the new progress equals the old one (for example 0 on a fresh
        // bar).
        bar.setOnSeekBarChangeListener(listener)
        bar.progress = value
        listener.onProgressChanged(bar, value, false)
    }

    private fun chooseAdapter() {
        // After a pick, the session's OBD link is restarted and the row is redrawn.
        ObdAdapterPicker(this, REQUEST_BLUETOOTH) { session?.obd?.restart(); showObdLink() }.show()
    }

    /** The OBD link row: which adapter, and whether it is linked. */
    fun showObdLink() {
        val obd = session?.obd
        // A missing session counts as not running.
        val running = obd?.isRunning() == true
        text(R.id.obdLinkStatus, when {
            ObdLink.target(this).isEmpty() -> getString(R.string.obd_link_none)
            !running -> getString(R.string.obd_link_off)
            // Any status other than exactly "connected" is shown as the link reports it, or blank
            // if there is none.
            obd?.status == "connected" -> getString(R.string.obd_link_connected)
            else -> obd?.status ?: ""
        })
        text(R.id.obdLinkConnect, getString(if (running) R.string.obd_link_disconnect else R.string.obd_link_connect))
        val label = ObdLink.label(this)
        text(R.id.obdLinkPick, if (label.isEmpty()) getString(R.string.obd_adapter_none)
            else getString(R.string.obd_adapter_named, label))
    }

    /** Brings the OBD settings card into view when asked to by the OBD screen. */
    private fun showObdSettings(intent: Intent?) {
        // Scrolls only for intents whose boolean extra obdSettings is true.
        if (intent?.getBooleanExtra("obdSettings", false) != true) return
        // The status text's parent is taken as the card.
        val card = findViewById<View>(R.id.obdLinkStatus).parent as View
        // Posted so the card has been laid out, with a real width and height, before the enclosing
        // scroll view is asked to show it.
        card.post { card.requestRectangleOnScreen(Rect(0, 0, card.width, card.height), true) }
    }

    // MARK: photos

    private fun showPhotos() {
        text(R.id.photoFolder, PhotoSource.address(this) + "\n" +
            getString(R.string.photos_seconds) + ": " + PhotoSource.intervalS(this))
    }

    private fun editPhotos() {
        val url = field(PhotoSource.address(this), R.string.photos_hint, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val seconds = field(PhotoSource.intervalS(this).toString(), R.string.photos_seconds, InputType.TYPE_CLASS_NUMBER)
        // OK saves both fields; a seconds field that is empty or not a number saves 8.
        AlertDialog.Builder(this, DIALOG).setTitle(R.string.change_folder).setView(column(url, seconds))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                PhotoSource.save(this, url.text.toString(), seconds.text.toString().toIntOrNull() ?: 8)
                showPhotos()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // MARK: account

    /** The account card: who is signed in, or a way to sign in. */
    fun showAccount() {
        val inside = Account.loggedIn(this)
        text(R.id.accountDetails, if (inside) listOf(Account.name(this), Account.email(this),
            Account.mobile(this)).joinToString("\n") else getString(R.string.account_log_in))
        // Log-out and delete appear only while someone is signed in.
        val shown = if (inside) View.VISIBLE else View.GONE
        findViewById<View>(R.id.accountLogOut).visibility = shown
        findViewById<View>(R.id.accountDelete).visibility = shown
    }

    /** Name and mobile are saved at once; a new email address first needs the code sent to it. */
    private fun editAccount() {
        val name = field(Account.name(this), R.string.login_name, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
        val email = field(Account.email(this), R.string.login_email, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val mobile = field(Account.mobile(this), R.string.login_mobile, InputType.TYPE_CLASS_PHONE)
        val dialog = AlertDialog.Builder(this, DIALOG).setTitle(R.string.account_edit)
            .setView(column(name, email, mobile))
            .setPositiveButton(R.string.account_save, null)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        // Wired after show() so a failed save keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The fields are trimmed before they are compared or sent.
            val n = name.text.toString().trim()
            val e = email.text.toString().trim()
            val m = mobile.text.toString().trim()
            // An unchanged address, ignoring case, is saved straight away. A new address first
            // starts an account call with it, and the reply goes to AskEmailCodeAfterEdit along
            // with the edited values.
            if (e.equals(Account.email(this), ignoreCase = true)) {
                call(FetchUser(Account, profile(n, m)), SaveUserAction(Account, this, NoOpAction, dialog))
            } else {
                call(StartAccountCall(Account, e), AskEmailCodeAfterEdit(this, dialog, n, e, m))
            }
        }
    }

    /** Asks for the code sent to the new [email], then saves the edit with it. */
    fun askEmailCode(dialog: AlertDialog, name: String, email: String, mobile: String) {
        val code = field("", R.string.login_code, InputType.TYPE_CLASS_NUMBER)
        val ask = AlertDialog.Builder(this, DIALOG).setTitle(R.string.account_email_code_title)
            .setMessage(getString(R.string.account_email_code, email))
            .setView(column(code))
            .setPositiveButton(R.string.login_verify, null)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        // Like the edit dialog, this button is wired after show(), so a failed verify leaves the
        // code dialog open.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The body is the edit profile plus the new address and the typed code, trimmed.
            val body = profile(name, mobile).put("email", email).put("code", code.text.toString().trim())
            call(FetchUser(Account, body), SaveUserAction(Account, this, DismissDialog(ask), dialog))
        }
    }

    /**
     * Every account request carries the stored token together with the edited name and mobile.
     */
    private fun profile(name: String, mobile: String) =
        JSONObject().put("token", Account.token(this)).put("name", name).put("mobile", mobile)

    /** One account call off the main thread; its reply or its error text comes back here. */
    private fun call(work: () -> JSONObject, done: (JSONObject) -> Unit) {
        // onMain unwraps the wrapped failure, so the thrown exception's own message reaches
        // ShowError; a failure with no message shows login_failed.
        Io.run(work).onMain(this) { reply, error ->
            if (reply != null) done(reply) else ShowError(this)(error?.message ?: getString(R.string.login_failed))
        }
    }

    fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    private fun confirm(title: Int, message: String, yes: Int, onYes: () -> Unit, onNo: () -> Unit) {
        // The negative button is always labelled "not now" and runs onNo.
        AlertDialog.Builder(this, DIALOG).setTitle(title).setMessage(message)
            .setPositiveButton(yes) { _, _ -> onYes() }
            .setNegativeButton(R.string.not_now) { _, _ -> onNo() }
            .show()
    }

    private fun field(value: String, hint: Int, type: Int) = EditText(this).apply {
        setText(value)
        setHint(hint)
        inputType = type
        setSingleLine()
    }

    /**
     * Stacks the fields at full width with 20 dp of side padding and 10 dp on top; at density 2
     * that is 40 px and 20 px.
     */
    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        val pad = (20 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad / 2, pad, 0)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        views.forEach { addView(it, ViewGroup.LayoutParams(-1, -2)) }
    }

    companion object {
        /**
         * The request codes tell the permission answers apart in onRequestPermissionsResult; the
         * Bluetooth code is handed to ObdAdapterPicker.
         */
        private const val REQUEST_BLUETOOTH = 41
        private const val REQUEST_LOCATION = 42
        /**
         * Every dialog on this screen uses the platform's device-default alert theme.
         */
        private const val DIALOG = android.R.style.Theme_DeviceDefault_Dialog_Alert
    }
}
