/*
 * Wraps an ImageButton as a no-argument function that fires its click handling.
 */
package com.obtevan.myandroidauto

import android.widget.ImageButton

/** Clicks a button. */
class ClickButton(private val button: ImageButton) : () -> Unit {
    override fun invoke() { button.performClick() }
}
