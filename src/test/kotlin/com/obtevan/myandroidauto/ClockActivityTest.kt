/*
 * Checks that a horizontal swipe on the clock screen's view stores the next design and that a
 * plain tap finishes the activity. The helper `touch` sends synthetic motion events straight to
 * the `ClockView`. Each event's time is the gesture's start plus an offset, and y stays fixed at
 * 200. The first gesture must end before the tap starts, because the tap's timestamps come later.
 */
package com.obtevan.myandroidauto

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClockActivityTest {

    @Test fun aSwipeKeepsTheNextDesignAndATapCloses() {
        val clock = Robolectric.buildActivity(ClockActivity::class.java).setup().get()
        // The `ClockView` must be the first child of the content frame, or the cast throws.
        val view = clock.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ClockView
        fun touch(action: Int, x: Float, dt: Long, t0: Long) =
            view.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + dt, action, x, 200f, 0))
        val t0 = SystemClock.uptimeMillis()
        // A right-to-left swipe: down at x 400, move to 250 after 20 ms, up at 100 after 40 ms,
        // 300 px in all. The stored "design" should go from its default 0 to 1.
        touch(MotionEvent.ACTION_DOWN, 400f, 0, t0); touch(MotionEvent.ACTION_MOVE, 250f, 20, t0)
        touch(MotionEvent.ACTION_UP, 100f, 40, t0)
        assertEquals(1, clock.getSharedPreferences("clock", Context.MODE_PRIVATE).getInt("design", 0))

        // The tap's times start one second past now. Down and up are at the same x, 30 ms apart,
        // so there is no horizontal travel.
        val t1 = SystemClock.uptimeMillis() + 1000
        touch(MotionEvent.ACTION_DOWN, 200f, 0, t1); touch(MotionEvent.ACTION_UP, 200f, 30, t1)
        assertTrue(clock.isFinishing)
    }
}
