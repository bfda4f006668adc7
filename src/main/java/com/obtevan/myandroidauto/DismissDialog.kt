/*
 * Wraps an AlertDialog as a no-argument function, so callbacks can close it.
 */
package com.obtevan.myandroidauto

import android.app.AlertDialog

/** Closes [dialog]. */
class DismissDialog(private val dialog: AlertDialog) : () -> Unit {
    override fun invoke() { dialog.dismiss() }
}
