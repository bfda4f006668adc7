/*
 * Drives the sign-in screen, the main screen's account dialog and log out through Robolectric
 * against an in-process HTTP account server that the app reaches through the stub.base property.
 * Each request's JSON body goes to answer, which records the action and keeps users, tokens and
 * per-user data in maps, so tests can both seed the server and read back what the app stored.
 * Background calls are awaited by polling with until, which runs the main looper between checks.
 * Helpers find views by walking the view tree in child order, so the order of fields in the layout
 * matters.
 */
package com.obtevan.myandroidauto

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.obtevan.myandroidauto.account.Account
import com.obtevan.myandroidauto.account.LoginActivity
import com.obtevan.myandroidauto.account.UserData
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.Permission
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Sign-in, account edits and log out against a small account server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: HttpServer
    /** email -> user (name, email, mobile, data); tokens name an email; codes are fixed per email. */
    private val users = HashMap<String, JSONObject>()
    /**
     * Token to email; verify adds "t-" plus the email, and tests that skip the login screen seed
     * "t" directly.
     */
    private val tokens = HashMap<String, String>()
    /**
     * Actions in arrival order; a copy-on-write list because server threads append while the test
     * thread reads it.
     */
    private val actions = CopyOnWriteArrayList<String>()

    /** Restarts of the app: on a phone LoginActivity.restartApp ends the process; here the exit is refused. */
    private var restarts = 0

    @Before fun start() {
        // Only process exit is refused; the empty checkPermission lets every other check pass
        // instead of applying the manager's default checks.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) { throw SecurityException("the app restarts") }
        })
        SplashView.shown = true
        // Port 0 takes any free port; the app is pointed at it through stub.base at the end of
        // start.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val b = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            // answer runs under the test instance's lock, so two exchanges never change the maps
            // at once.
            val (code, reply) = synchronized(this) { answer(b) }
            val bytes = reply.toString().toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty("stub.base", "http://127.0.0.1:${server.address.port}")
    }

    @After fun stop() {
        server.stop(0)
        System.clearProperty("stub.base")
        // Removes the exit refusal set up in start.
        System.setSecurityManager(null)
    }

    private fun answer(b: JSONObject): Pair<Int, JSONObject> {
        actions += b.getString("action")
        val email = b.optString("email")
        // Any request carrying a code other than 123456 fails with 401 before its action is looked
        // at; this covers both verify and a profile edit that changes the email.
        if (b.has("code") && b.getString("code") != "123456") return 401 to JSONObject().put("error", "That code is wrong")
        // Null when the token is missing or unknown, in which case get and put act on no user.
        val user = users[tokens[b.optString("token")]]
        return 200 to when (b.getString("action")) {
            "verify" -> {
                tokens["t-$email"] = email
                val known = users[email]
                // needsProfile is true only for an email not yet in users; that is the case where
                // signIn expects the name and mobile step.
                JSONObject().put("token", "t-$email").put("needsProfile", known == null).put("user", known)
            }
            "profile" -> {
                // An empty name is the server-side error that the edit test expects to see as a
                // toast.
                if (b.optString("name").isEmpty()) return 400 to JSONObject().put("error", "Enter your name")
                // A user unknown under the token starts as a new object carrying the token's
                // email.
                val u = user ?: JSONObject().put("email", tokens[b.getString("token")])
                // A non-empty email in the request replaces the stored one, and the user is then
                // filed under the new email; the entry under the old email stays in the map.
                if (email.isNotEmpty()) u.put("email", email)
                u.put("name", b.getString("name")).put("mobile", b.getString("mobile"))
                users[u.getString("email")] = u
                JSONObject().put("user", u)
            }
            "get" -> JSONObject().put("data", user?.opt("data"))
            "put" -> JSONObject().also { user?.put("data", b.getJSONObject("data")) }
            else -> JSONObject()
        }
    }

    /** Waits for background calls until [done], letting the main thread take their reports. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            // Fails the test once 20 seconds pass without done becoming true.
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(10)
            // Runs main-looper tasks posted by background calls, so their results reach the views
            // and prefs.
            idle()
        }
    }

    private fun idle(by: Duration = Duration.ZERO) {
        try {
            shadowOf(Looper.getMainLooper()).idleFor(by)
        } catch (e: Exception) {
            // The refused exit may arrive wrapped, so the whole cause chain is searched; any other
            // failure still fails the test.
            if (generateSequence<Throwable>(e) { it.cause }.none { it is SecurityException }) throw e
            restarts++
        }
    }

    /**
     * Depth-first in child order, so earlier matches sit higher in the layout; a view of the
     * wanted kind is returned without looking inside it.
     */
    private fun <T : View> all(root: View, kind: Class<T>): List<T> =
        if (kind.isInstance(root)) listOf(kind.cast(root)!!)
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), kind) } } ?: emptyList()

    private fun fields(a: Activity) = all(a.window.decorView, EditText::class.java)
    private fun obd() = context.getSharedPreferences("obd", Context.MODE_PRIVATE)

    /** Email, code, then (for a new address) name and mobile; the last step restarts the app signed in. */
    private fun signIn(email: String, profile: Boolean) {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Destructuring takes the first four EditTexts in layout order and throws if there are
        // fewer.
        val (mail, code, name, mobile) = fields(a)
        // single fails unless the screen shows exactly one Button.
        val go = all(a.window.decorView, Button::class.java).single()
        // The button is dimmed while a call is out.
        mail.setText(email); go.performClick(); until { go.alpha == 1f }
        // For a known address, this step ends sign-in, because verify returns the existing user.
        code.setText("123456"); go.performClick()
        // No profile step follows here; the test waits for the single restart that ends sign-in.
        if (!profile) return until { restarts == 1 }
        until { go.alpha == 1f }
        // The name field's container must be visible at this point, because verify reported
        // needsProfile.
        assertEquals(View.VISIBLE, (name.parent as View).visibility)
        name.setText("Ann"); mobile.setText("0400123456"); go.performClick()
        until { restarts == 1 }
    }

    @Test fun aNewAddressGivesItsProfileAndSignsIn() {
        signIn("ann@example.com", profile = true)
        assertEquals("Ann", Account.name(context))
        assertEquals("ann@example.com", Account.email(context))
        // Pins the exact order of calls made during a whole sign-in for a new address.
        assertEquals(listOf("start", "verify", "profile", "get", "put"), actions)
    }

    @Test fun anExistingAddressSignsInWithItsSavedData() {
        obd().edit().putInt("maxSpeed", 50).commit()
        // Each saved pref is a two-element array of a type tag and a value; after sign-in, the
        // local 50 gives way to the account's 90.
        users["bo@example.com"] = JSONObject().put("name", "Bo").put("email", "bo@example.com").put("mobile", "0400999000")
            .put("data", JSONObject("""{"version":1,"prefs":{"obd":{"maxSpeed":["i",90]}},"files":{}}"""))
        signIn("bo@example.com", profile = false)
        assertEquals("Bo", Account.name(context))
        assertEquals(90, obd().getInt("maxSpeed", 0))
    }

    @Test fun logOutBringsTheGuestDataBack() {
        obd().edit().putInt("maxSpeed", 50).commit()
        // The guest's 50 is kept aside before 90 is written as the signed-in value.
        UserData.keepGuestData(context)
        obd().edit().putInt("maxSpeed", 90).commit()
        users["bo@example.com"] = JSONObject().put("name", "Bo").put("email", "bo@example.com")
        tokens["t"] = "bo@example.com"
        // Signs in directly with token t, which tokens maps to Bo, without using the login screen.
        Account.saveLogin(context, "t", users["bo@example.com"]!!)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<View>(R.id.accountLogOut).performClick()
        until { !Account.loggedIn(context) }
        // The restart follows a moment later, as a guest.
        idle(Duration.ofSeconds(2))
        assertEquals(1, restarts)
        assertFalse(Account.loggedIn(context))
        // Log out brought back the guest value 50 that was kept before sign-in.
        assertEquals(50, obd().getInt("maxSpeed", 0))
        // The account kept what the phone had while signed in.
        assertEquals(90, users["bo@example.com"]!!.getJSONObject("data").getJSONObject("prefs")
            .getJSONObject("obd").getJSONArray("maxSpeed").getInt(1))
    }

    @Test fun editsSaveTheProfileAndAServerErrorIsShown() {
        users["bo@example.com"] = JSONObject().put("name", "Bo").put("email", "bo@example.com").put("mobile", "0400999000")
        tokens["t"] = "bo@example.com"
        Account.saveLogin(context, "t", users["bo@example.com"]!!)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<View>(R.id.accountButton).performClick()
        val edit = ShadowAlertDialog.getLatestAlertDialog()
        val (name, email) = all(edit.window!!.decorView, EditText::class.java)
        name.setText("")
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The server's 400 reply for an empty name arrives as the text of a toast.
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Enter your name", ShadowToast.getTextOfLatestToast())
        // The edit dialog stays open after an error, so the user can correct the fields.
        assertTrue(edit.isShowing)

        // A new email address is saved once the code sent to it is given.
        name.setText("Bob"); email.setText("bob@example.com")
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A changed email opens a new dialog that asks for the code.
        until { ShadowAlertDialog.getLatestAlertDialog() !== edit }
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        all(ask.window!!.decorView, EditText::class.java).single().setText("123456")
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { !ask.isShowing }
        // The code 123456 passes answer, and profile files the user under the new email.
        assertEquals("bob@example.com", Account.email(context))
        assertFalse(edit.isShowing || ask.isShowing)
        assertTrue(a.findViewById<TextView>(R.id.accountDetails).text.contains("Bob"))
    }
}
