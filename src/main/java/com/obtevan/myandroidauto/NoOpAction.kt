/*
 * Singleton empty callback for places that need a no-argument action.
 */
package com.obtevan.myandroidauto

/** Does nothing. */
object NoOpAction : () -> Unit {
    override fun invoke() {}
}
