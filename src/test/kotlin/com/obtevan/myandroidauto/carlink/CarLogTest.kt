/*
 * Writes 6000 log lines whose messages alone run to about 45 characters each, some 270,000 in all
 * and more than the 256 KiB cap, then checks that the log stays under the cap, ends with the
 * newest line and still holds hundreds of lines.
 */
package com.obtevan.myandroidauto.carlink

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CarLogTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test fun theLogStaysCappedAndKeepsTheNewest() {
        repeat(6000) { CarLog.info(context, "alive, heap $it MB of some more text to fill") }
        val text = CarLog.read(context)
        assertTrue(text.length <= 256 * 1024)
        assertTrue(text.trimEnd().endsWith("alive, heap 5999 MB of some more text to fill"))
        assertTrue(text.lines().size > 300)
    }
}
