/*
 * Exercises one CarSession per test, stopped after each, with a three-track queue T0 to T2 of file
 * URIs, and reads its state back through musicJson. Seeks, skips and output switches change the
 * epoch. Reports carry the epoch they were made under, so a report from an earlier epoch does not
 * move the position.
 */
package com.obtevan.myandroidauto.carlink

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.obtevan.myandroidauto.NextTrack
import com.obtevan.myandroidauto.PreviousTrack
import com.obtevan.myandroidauto.ToggleOutput
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarSessionTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val s = CarSession(context)
    private val tracks = (0..2).map { CarSession.Track("T$it", "A", "B", Uri.parse("file:///t$it.mp3")) }

    @After fun stop() = s.stop()

    private fun music() = s.musicJson()

    @Test fun seeksAndSkipsBumpTheEpochSoOlderReportsAreIgnored() {
        s.play(tracks, 0)
        val before = s.epoch
        // seek bumps the epoch by one.
        s.seek(30_000)
        assertEquals(before + 1, music().getInt("epoch"))
        // report takes position, playing, ended and epoch; this one carries the pre-seek epoch and
        // is dropped.
        s.report(5_000, true, false, before)
        assertEquals(30_000L, music().getLong("positionMs"))
        NextTrack(s)
        assertEquals("/stream/1", music().getJSONObject("item").getString("stream"))
        assertEquals(0L, music().getLong("positionMs"))
        PreviousTrack(s)
        // Three bumps in all: the seek, NextTrack and PreviousTrack.
        assertEquals(before + 3, s.epoch)
        s.shuffle = true
        s.next()
        assertNotEquals(0, s.index)
    }

    @Test fun anEndedReportMovesToTheNextTrack() {
        s.play(tracks, 1)
        // An ended report for track 1 advances the queue to T2 and keeps it playing.
        s.report(180_000, true, true, s.epoch, duration = 180_000)
        assertEquals("T2", music().getJSONObject("item").getString("title"))
        assertEquals(true, music().getBoolean("playing"))
    }

    @Test fun theCarsReportsCountOnlyWhileTheCarIsTheOutputAndNotFromBeforeASwitch() {
        // Sets the phone as the output; while it is, the car's reports must not move the position.
        ToggleOutput(s)
        assertEquals("phone", s.output)
        s.play(tracks, 0)
        s.report(36_000, true, false, s.epoch)
        val before = JSONObject().put("positionMs", 3_000).put("epoch", s.epoch)
        s.car(JSONObject().put("report", before), "car")
        assertEquals(36_000L, music().getLong("positionMs"))
        ToggleOutput(s)
        // Back on the car, the report from before the switch still carries the old epoch and is
        // ignored.
        s.car(JSONObject().put("report", before), "car")
        assertEquals(36_000L, music().getLong("positionMs"))
        s.car(JSONObject().put("report", JSONObject().put("positionMs", 40_000).put("epoch", s.epoch)), "car")
        assertEquals(40_000L, music().getLong("positionMs"))
    }

    @Test fun thePhonePlayersSessionControlsActOnTheSharedQueue() {
        ToggleOutput(s)
        s.play(tracks, 0)
        val player = PhonePlayer(context, s) {}
        player.start()
        shadowOf(Looper.getMainLooper()).idle()
        val controls = player.mediaSession!!.player
        controls.pause()
        assertEquals(false, s.isPlaying())
        controls.play()
        assertTrue(s.isPlaying())
        controls.seekTo(42_000)
        assertEquals(42_000L, music().getLong("positionMs"))
        controls.seekToPrevious()
        // Going back from index 0 lands on the last track, T2.
        assertEquals("T2", music().getJSONObject("item").getString("title"))
        player.stop()
    }
}
