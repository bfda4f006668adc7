/*
 * Tests the trip log against a local HTTP server that stands in for the reverse place lookup and
 * the history.php sync endpoint. start() resets the device state and points stub.base at the
 * server. stop() signs out and shuts the server down again. The sync stub keeps its own stamped
 * maps of trips and tombstones, so tests can preload another device's changes and inspect what the
 * log sent. Other tests write trips.json directly and then read it back through a fresh TripLog.
 */
package com.obtevan.myandroidauto.trips

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.obtevan.myandroidauto.account.Account
import com.obtevan.myandroidauto.carlink.CarLinkService
import com.obtevan.myandroidauto.nav.LatLng
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TripLogTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val file = File(context.filesDir, "trips.json")
    private lateinit var server: HttpServer
    // history.php: trips and tombstones by id, each with the server stamp of its last change.
    private val stored = HashMap<String, Pair<Long, JSONObject>>()
    /**
     * Tombstones map an id to the server stamp at which the deletion arrived, paired with the
     * value the client sent for it.
     */
    private val removed = HashMap<String, Pair<Long, Long>>()
    /**
     * Server clock: each accepted change and each reply takes the next value, so stamps only grow
     * and the since filter can compare against them.
     */
    private var clock = 0L

    @Before fun start() {
        freshDevice()
        Account.load(context)
        // Port 0 lets the system pick a free port, and stub.base is then set from the port
        // actually bound.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/nominatim.openstreetmap.org/reverse") { ex ->
            val lat = ex.requestURI.query.split('&').first { it.startsWith("lat=") }.substring(4)
            // Replies with an empty name and a road that echoes the query's lat, so the start and
            // end lookups give different names.
            reply(ex, JSONObject().put("name", "").put("address", JSONObject().put("road", "Road $lat").put("town", "Town")))
        }
        // Handler threads share the maps, hence the lock. A tombstone keeps its first stamp and
        // removes any stored trip with that id. A trip is kept only if its id has no tombstone and
        // its updatedAt beats the stored one, with a missing one counting as -1.
        server.createContext("/mycarconnect.example/history.php") { ex -> synchronized(stored) {
            val b = JSONObject(ex.requestBody.readBytes().decodeToString())
            val gone = b.getJSONObject("removed")
            gone.keys().forEach { id -> removed.getOrPut(id) { ++clock to gone.getLong(id) }; stored.remove(id) }
            val sent = b.getJSONArray("trips")
            for (i in 0 until sent.length()) {
                val t = sent.getJSONObject(i); val id = t.getString("id")
                if (id !in removed && (stored[id]?.second?.getLong("updatedAt") ?: -1) < t.getLong("updatedAt")) stored[id] = ++clock to t
            }
            val since = b.getLong("since")
            // Answers with a fresh stamp as now, plus only the trips and tombstones stamped after
            // since. A client that sends back the last now therefore gets only later changes.
            reply(ex, JSONObject().put("now", ++clock)
                .put("trips", JSONArray(stored.values.filter { it.first > since }.map { it.second }))
                .put("removed", JSONObject(removed.filterValues { it.first > since }.mapValues { it.value.second })))
        } }
        server.start()
        System.setProperty("stub.base", "http://127.0.0.1:${server.address.port}")
    }

    /**
     * Clears the token and reloads the account, so the next test starts signed out.
     */
    @After fun stop() { signIn(""); Account.load(context); server.stop(0); System.clearProperty("stub.base") }

    private fun reply(ex: HttpExchange, o: Any) {
        val bytes = o.toString().toByteArray()
        ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
    }

    /** Another phone: no trips file and no cached list. */
    private fun freshDevice() {
        file.delete()
        TripLog::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(null, null)
    }

    private fun signIn(token: String) {
        // commit writes synchronously, so an Account.load right after it sees the token.
        context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("token", token).commit()
    }

    /**
     * Drops the cache first, so the next TripLog reads exactly these trips from the file.
     */
    private fun save(vararg trips: Trip) { freshDevice(); file.writeText(JSONArray(trips.map { it.toJson() }).toString()) }

    /**
     * Gives n points 0.01° of latitude apart along longitude 13.0.
     */
    private fun path(n: Int) = MutableList(n) { LatLng(52.0 + it * 0.01, 13.0) }

    private fun <T> waitFor(get: () -> T?): T {
        // Polls up to 100 times at 50 ms intervals, about 5 s in all, for results that arrive off
        // the test thread, such as looked-up place names.
        repeat(100) { get()?.let { return it }; Thread.sleep(50) }
        throw AssertionError("timed out")
    }

    @Test fun recordsFixesNamesTheEndsAndFinishesAfterTheIdleTime() {
        val log = TripLog(context)
        for (i in 0..5) log.onLocation(LatLng(52.0 + i * 0.001, 13.0), true, "Home")
        log.onLocation(LatLng(52.005, 13.0001), false, null)  // jitter while parked
        log.tick(false)
        assertTrue(log.all().isEmpty())
        // Advancing the main looper past the idle time lets the next tick close the trip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        log.tick(false)
        assertNull(log.currentTrip())
        val t = waitFor { log.all().singleOrNull()?.takeIf { it.startName.isNotEmpty() && it.endName.isNotEmpty() } }
        assertEquals("Road 52.000000, Town", t.startName)
        assertEquals("Road 52.005000, Town", t.endName)
        assertEquals("Home", t.destination)
        assertEquals(6, t.points.size)
        assertTrue(t.hasTimes)
        // Five steps of 0.001° latitude are about 5 × 111 m, roughly 556 m. The parked jitter adds
        // neither a point nor distance.
        assertEquals(556.0, t.distanceM, 2.0)
    }

    @Test fun combineAndDeleteLeaveTombstones() {
        save(Trip(1_000, 1_000, 61_000, 500.0, "A", "B", "", "x", "", path(3), times = mutableListOf(0, 30_000, 60_000)),
            Trip(200_000, 200_000, 260_000, 700.0, "B", "C", "Shop", "y", "work", path(2), times = mutableListOf(0, 60_000)),
            Trip(900_000, 900_000, 960_000, 300.0, "C", "D", "", "", "", path(2)))
        val log = TripLog(context)
        // The ids are passed out of order, but the result follows start time. parts [3] marks
        // where the second trip's points begin. Its times shift by 200 000 − 1 000 = 199 000 ms,
        // giving 199 000 and 259 000.
        val m = log.combine(listOf(200_000L, 1_000L))!!
        assertEquals(listOf(3), m.parts)
        assertEquals(listOf(0L, 30_000L, 60_000L, 199_000L, 259_000L), m.times)
        // The names take the first start and the last end. The notes join with a semicolon, and
        // the only destination and tag carry over.
        assertEquals(listOf("A", "C", "Shop", "x; y", "work"), listOf(m.startName, m.endName, m.destination, m.note, m.tag))
        assertEquals(1200.0, m.distanceM, 0.0)
        log.delete(900_000L)
        assertEquals(listOf(m.id), log.all().map { it.id })
        val tombs = JSONObject(context.getSharedPreferences("tripsync", Context.MODE_PRIVATE).getString("removed", "{}")!!)
        // Both combined originals and the deleted trip leave tombstones, keyed by their ids as
        // strings, in the tripsync preferences.
        assertEquals(setOf("1000", "200000", "900000"), tombs.keys().asSequence().toSet())
    }

    @Test fun csvExportThenImportGivesTheSameTrips() {
        // Quotes, commas and a line break in the fields exercise the CSV quoting.
        val trips = listOf(Trip(1_700_000_040_000, 1_700_000_040_000, 1_700_001_000_000, 12_340.0, "Main St, Town", "Quay \"7\"",
                "Work", "line one\nline two, and more", "job", path(2)),
            Trip(1_700_100_000_000, 1_700_100_000_000, 1_700_100_600_000, 800.0, "", "", "", "", "", path(3)))
        save(*trips.toTypedArray())
        val csv = TripLog(context).csv()
        freshDevice()
        val log = TripLog(context)
        // importCsv returns the number imported paired with the number skipped.
        assertEquals(2 to 0, log.importCsv(csv))
        // Times are compared only to the minute, since that is what the round trip keeps.
        fun row(t: Trip) = listOf(t.startAt / 60_000, t.endAt / 60_000, t.startName, t.endName, t.destination, t.distanceM, t.tag, t.note)
        assertEquals(trips.map(::row), log.all().sortedBy { it.startAt }.map(::row))
        assertEquals(0 to 2, log.importCsv(csv))
        // Cleared trips come back under ids that are not tombstoned, so a sync keeps them.
        val cleared = log.all().map { it.id }
        log.clear()
        assertEquals(2 to 0, log.importCsv(csv))
        assertTrue(log.all().none { it.id in cleared })
        // An unreadable end time falls back to the start; an unreadable start is a readable error.
        log.importCsv("Start,End,From,To,Destination,Distance km,Duration min\n2024-05-01 10:00,soon,A,B,,1,2\n")
        val t = log.all().first { it.startName == "A" }
        assertEquals(t.startAt, t.endAt)
        val e = assertThrows(IllegalArgumentException::class.java) { log.importCsv("Start,End\nyesterday,,A,B,,1,2\n") }
        assertTrue(e.message!!.contains("unreadable start time"))
    }

    @Test fun aBadRecordDoesNotEmptyTheFile() {
        // The first record has unreadable points, times and distance yet still loads. The list
        // puts the later start, 9, first.
        file.writeText("""[{"id":5,"startAt":5,"points":"junk","times":[1,"x"],"distanceM":"far"},""" +
            Trip(9, 9, 99, 1.0, "", "", "", "", "", path(2)).toJson() + "]")
        assertEquals(listOf(9L, 5L), TripLog(context).all().map { it.id })
    }

    @Test fun syncSendsLocalTripsAndReceivesAnotherDevicesTripAndDeletion() {
        removed["3000"] = ++clock to 5L
        // Before the first sync the server already holds a tombstone for 3000 and a trip 7000 from
        // another device, whose times string is in seconds.
        stored["7000"] = ++clock to JSONObject().put("id", 7_000).put("startAt", 7_000).put("endAt", 190_000).put("updatedAt", 1)
            .put("path", "_p~iF~ps|U_ulLnnqC_mqNvxq`@").put("times", "0,60,120").put("parts", "")
        save(Trip(1_000, 1_000, 2_000, 150.0, "A", "B", "", "", "", mutableListOf(LatLng(38.5, -120.2), LatLng(40.7, -120.95)),
                updatedAt = 10, times = mutableListOf(0, 1_500)),
            Trip(3_000, 3_000, 4_000, 150.0, "", "", "", "", "", path(2), updatedAt = 10))
        signIn("tok")
        Robolectric.buildService(CarLinkService::class.java).create()  // a start of the program loads the account
        val log = TripLog(context)
        log.sync()
        // Local 3000 carries a server tombstone, so only 1000 is accepted. Its times of 0 and 1
        // 500 ms go out as the whole seconds 0,1.
        val sent = stored.getValue("1000").second
        assertEquals("_p~iF~ps|U_ulLnnqC", sent.getString("path"))
        assertEquals("0,1", sent.getString("times"))
        // The local 3000 is gone after the server's tombstone, and 7000 has arrived.
        assertEquals(listOf(1_000L, 7_000L), log.all().map { it.id }.sorted())
        val got = log.get(7_000)!!
        assertEquals(listOf(LatLng(38.5, -120.2), LatLng(40.7, -120.95), LatLng(43.252, -126.453)), got.points)
        // The seconds 0,60,120 come back as milliseconds.
        assertEquals(listOf(0L, 60_000L, 120_000L), got.times)
        log.delete(1_000L)
        log.sync()
        // The second sync carries the local tombstone, which removes the server's copy.
        assertTrue("1000" in removed && "1000" !in stored)
    }
}
