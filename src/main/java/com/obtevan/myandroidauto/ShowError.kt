package com.obtevan.myandroidauto

/** Shows an error as a toast. */
class ShowError(private val activity: MainActivity) : (String) -> Unit {
    /**
     * The error text is shown as given, with no resource lookup.
     */
    override fun invoke(err: String) {
        activity.toast(err)
    }
}
