package com.obtevan.myandroidauto.carlink

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.obtevan.myandroidauto.NextTrack
import com.obtevan.myandroidauto.PreviousTrack
import com.obtevan.myandroidauto.ToggleOutput
import com.obtevan.myandroidauto.VolumeDown
import com.obtevan.myandroidauto.VolumeUp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CarSessionTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val s = CarSession(context)
    private val tracks = (0..2).map { CarSession.Track("T$it", "A", "B", Uri.parse("file:///t$it.mp3")) }

    @After fun stop() = s.stop()

    private fun music() = s.musicJson()

    @Test fun volumeStaysWithinItsBounds() {
        s.volume = 95
        VolumeUp(s)
        assertEquals(100, music().getInt("volume"))
        s.volume = 5
        VolumeDown(s)
        assertEquals(0, s.volume)
    }

    @Test fun seeksAndSkipsBumpTheEpochSoOlderReportsAreIgnored() {
        s.play(tracks, 0)
        val before = s.epoch
        s.seek(30_000)
        assertEquals(before + 1, music().getInt("epoch"))
        s.report(5_000, true, false, before)
        assertEquals(30_000L, music().getLong("positionMs"))
        NextTrack(s)
        assertEquals("/stream/1", music().getJSONObject("item").getString("stream"))
        assertEquals(0L, music().getLong("positionMs"))
        PreviousTrack(s)
        assertEquals(before + 3, s.epoch)
        s.shuffle = true
        s.next()
        assertNotEquals(0, s.index)
    }

    @Test fun anEndedReportMovesToTheNextTrack() {
        s.play(tracks, 1)
        s.report(180_000, true, true, s.epoch, duration = 180_000)
        assertEquals("T2", music().getJSONObject("item").getString("title"))
        assertEquals(true, music().getBoolean("playing"))
    }

    @Test fun theCarsReportsCountOnlyWhileTheCarIsTheOutput() {
        s.play(tracks, 0)
        val report = JSONObject().put("positionMs", 42_000).put("epoch", s.epoch)
        ToggleOutput(s)
        assertEquals("phone", s.output)
        s.car(JSONObject().put("report", report), "car")
        assertEquals(0L, music().getLong("positionMs"))
        ToggleOutput(s)
        s.car(JSONObject().put("report", report), "car")
        assertEquals(42_000L, music().getLong("positionMs"))
    }
}
