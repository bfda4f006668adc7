/*
 * Drives CarLogActivity under Robolectric through one sequence: two CarLog lines are written
 * before the activity is built, then share is pressed, then clear, and each step's checks rely on
 * the state the previous step left.
 */
package com.obtevan.myandroidauto

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.obtevan.myandroidauto.carlink.CarLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarLogActivityTest {
    @Test fun showsTheLogSharesItsTroubleAndClears() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        CarLog.info(context, "link started")
        CarLog.warn(context, "car slow to answer")
        val a = Robolectric.buildActivity(CarLogActivity::class.java).setup().get()
        val shown = a.findViewById<TextView>(R.id.logText).text.toString()
        // Each line is expected as its level, two spaces, then the message.
        assertTrue(shown.contains("info  link started") && shown.contains("warn  car slow to answer"))

        // The report keeps the warning and leaves the plain line out.
        a.findViewById<View>(R.id.share).performClick()
        // Share starts a chooser; the report is the text of the intent it wraps under
        // EXTRA_INTENT, and a missing one fails the test through !!.
        val chooser = shadowOf(a).nextStartedActivity
        val report = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(report.contains("car slow to answer"))
        assertFalse(report.contains("link started"))

        // Clearing must empty the stored log and make the view show the carlog_empty text, not a
        // blank.
        a.findViewById<View>(R.id.clear).performClick()
        assertEquals("", CarLog.read(a))
        assertEquals(a.getString(R.string.carlog_empty), a.findViewById<TextView>(R.id.logText).text.toString())
    }
}
