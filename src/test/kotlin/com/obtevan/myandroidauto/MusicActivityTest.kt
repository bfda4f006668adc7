/*
 * Chooses a song in `MusicActivity` from a stub audio library and checks three results. It checks
 * that the car link service is asked to start, that the session queues the whole list and plays
 * the chosen song, and that the screen closes. The nested `Songs` provider, registered under the
 * authority "media", answers the activity's audio query. The test then creates the service itself
 * from the started intent and lets the main looper run until the session holds the queue.
 */
package com.obtevan.myandroidauto

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.widget.ListView
import androidx.test.core.app.ApplicationProvider
import com.obtevan.myandroidauto.carlink.CarLinkService
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MusicActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private var service: ServiceController<CarLinkService>? = null

    /** The phone's audio library: two songs, whatever the columns asked for. */
    class Songs : ContentProvider() {
        private val rows = listOf(
            mapOf("_id" to 7L, "title" to "Alpha", "artist" to "Ann", "album" to "First"),
            mapOf("_id" to 9L, "title" to "Beta", "artist" to "Bob", "album" to "Second"))
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply { rows.forEach { r -> addRow(projection!!.map { r[it] }) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @After fun stop() { service?.destroy() }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun choosingASongStartsTheLinkAndQueuesTheListFromIt() {
        // Registering under "media" makes the platform's audio content URIs reach this provider.
        Robolectric.buildContentProvider(Songs::class.java).create("media")
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val music = Robolectric.buildActivity(MusicActivity::class.java).setup().get()
        val list = music.findViewById<ListView>(R.id.list)
        val end = System.currentTimeMillis() + 5000
        // The list fills in the background. This polls for up to five seconds, sleeping so other
        // threads can run and idling so their posted results reach the adapter.
        while (list.adapter?.count != 2 && System.currentTimeMillis() < end) { Thread.sleep(20); idle(50) }
        assertEquals("Beta", (list.adapter.getItem(1) as Row).title)

        // Position 1 is "Beta", the second row.
        list.performItemClick(null, 1, 1)
        assertEquals(CarLinkService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Starting a service only records the intent, so the test builds the service named in it.
        // The activity's pending choice is then taken up while the looper runs.
        service = Robolectric.buildService(CarLinkService::class.java, Intent()).create().startCommand(0, 1)
        idle(1000)
        val item = CarLinkService.session!!.musicJson().getJSONObject("item")
        assertEquals("Beta" to "Bob", item.getString("title") to item.getString("artist"))
        // The queued URI is made from the row's `_id` of 9, and `queue[1]` is that song, so the
        // queue keeps the list's order.
        assertEquals("content://media/external/audio/media/9", CarLinkService.session!!.queue[1].uri.toString())
        assertTrue(music.isFinishing)
    }
}
