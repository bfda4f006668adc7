/*
 * Shows ObdMonitorPicker over a plain activity, toggles four readings, confirms, and checks both
 * the callback and the saved order.
 */
package com.obtevan.myandroidauto.obd

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ObdMonitorPickerTest {
    @Test fun tickedReadingsAreSavedInListOrderUpToEight() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var done = false
        ObdMonitorPicker.show(activity) { done = true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val list = dialog.listView
        // The six defaults are ticked; two more fill the eight, a ninth is refused, one is unticked.
        for (id in listOf("0D", "L100", "0C", "SPDA")) {
            val i = ObdParams.ALL.indexOfFirst { it.id == id }
            list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idled so anything the confirm posts to the main looper, such as the callback, runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(done)
        // The order follows ObdParams.ALL, not the click order. 0C is absent because it was
        // refused while eight were ticked, and SPDA was unticked.
        assertEquals(listOf("0D", "RPMA", "KMPL", "L100", "05", "2F", "BATT"), ObdLink.monitorIds(activity))
    }
}
