/*
 * Checks Account.call and UserData against a local HTTP server whose reply status and body each
 * test sets, and which records the path and body of the last request. The assertions read these
 * recorded fields right after each call returns. The snapshot test round-trips every pref type it
 * writes, plus a file in filesDir, through snapshot, clear and restore.
 */
package com.obtevan.myandroidauto.account

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: HttpServer
    /**
     * Status code and body that the next request gets; each test sets its own.
     */
    private var reply = 200 to "{}"
    private var asked = ""
    private var path = ""

    @Before fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            path = ex.requestURI.path
            asked = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val bytes = reply.second.toByteArray()
            ex.sendResponseHeaders(reply.first, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Account reaches the server through stub.base.
        System.setProperty("stub.base", "http://127.0.0.1:${server.address.port}")
    }

    @After fun stop() { server.stop(0); System.clearProperty("stub.base") }

    @Test fun callPostsTheActionAndReturnsTheReply() {
        reply = 200 to """{"token":"t1"}"""
        val got = Account.call("verify", JSONObject().put("email", "a@b.c"))
        assertEquals("t1", got.getString("token"))
        // Only the end of the path is checked, so any prefix before /account.php passes.
        assertTrue(path.endsWith("/account.php"))
        assertEquals("verify", JSONObject(asked).getString("action"))
    }

    @Test fun serverErrorsReachTheCallerAsTheirText() {
        reply = 400 to """{"error":"That code is wrong"}"""
        try { Account.call("verify"); fail() } catch (e: IOException) { assertEquals("That code is wrong", e.message) }
        // A cut error line still yields its text.
        reply = 500 to "{\"error\":\"Server busy\\/down"
        // The body is cut off mid-string; the expected message still unescapes \/ to / and ends in
        // an ellipsis.
        try { Account.call("get"); fail() } catch (e: IOException) { assertEquals("Server busy/down…", e.message) }
        // An empty body gives no error text, so the expected message falls back to HTTP plus the
        // status code.
        reply = 502 to ""
        try { Account.call("get"); fail() } catch (e: IOException) { assertEquals("HTTP 502", e.message) }
    }

    @Test fun snapshotClearRestoreRoundTrip() {
        context.getSharedPreferences("obd", Context.MODE_PRIVATE).edit()
            .putInt("maxSpeed", 90).putFloat("minMileage", 12.5f).putBoolean("beep", true)
            .putStringSet("ids", setOf("0D", "0C")).putString("target", "sim").commit()
        File(context.filesDir, "trips.json").writeText("[1]")
        // Reparsing the snapshot's text shows that it survives as plain JSON text.
        val snap = JSONObject(UserData.snapshot(context).toString())
        UserData.clear(context)
        // clear empties the obd prefs and deletes files such as trips.json.
        assertTrue(context.getSharedPreferences("obd", Context.MODE_PRIVATE).all.isEmpty())
        assertFalse(File(context.filesDir, "trips.json").exists())
        UserData.restore(context, snap)
        val obd = context.getSharedPreferences("obd", Context.MODE_PRIVATE)
        assertEquals(90, obd.getInt("maxSpeed", 0))
        assertEquals(12.5f, obd.getFloat("minMileage", 0f))
        assertTrue(obd.getBoolean("beep", false))
        assertEquals(setOf("0D", "0C"), obd.getStringSet("ids", null))
        assertEquals("sim", obd.getString("target", null))
        assertEquals("[1]", File(context.filesDir, "trips.json").readText())
    }

    @Test fun uploadSendsTheSnapshotWithTheToken() {
        Account.saveLogin(context, "tok", JSONObject().put("name", "Ann"))
        context.getSharedPreferences("nav", Context.MODE_PRIVATE).edit().putString("home", "x").commit()
        UserData.upload(context)
        val body = JSONObject(asked)
        assertEquals("put", body.getString("action"))
        assertEquals("tok", body.getString("token"))
        // Each pref value is stored as an array whose second element is the value itself.
        assertEquals("x", body.getJSONObject("data").getJSONObject("prefs").getJSONObject("nav").getJSONArray("home").getString(1))
    }
}
