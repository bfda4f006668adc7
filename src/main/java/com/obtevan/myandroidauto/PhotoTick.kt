package com.obtevan.myandroidauto

import android.graphics.BitmapFactory
import com.obtevan.myandroidauto.carlink.PhotoSource

/**
 * The dashboard's slideshow loop, like PhotosActivity.next(): fetches the next photo off the main
 * thread, hands it to [PhoneDashActivity.showPhoto] and reposts itself on the activity's handler.
 * Built in a field initialiser, so the constructor touches nothing.
 */
class PhotoTick(private val activity: PhoneDashActivity) : Runnable {

    override fun run() {
        val a = activity
        // Only one pending tick at a time, however it was started.
        a.handler.removeCallbacks(this)
        if (a.isFinishing || a.isDestroyed || a.photoLoading) return
        // Paused (or no address): look again shortly, so un-pausing resumes by itself.
        if (a.photosPaused || PhotoSource.address(a).isEmpty()) { a.handler.postDelayed(this, 1000); return }
        val want = a.photoIndex + 1
        // A card is at most half the screen's longer side.
        val w = maxOf(a.resources.displayMetrics.widthPixels, a.resources.displayMetrics.heightPixels) / 2
        a.photoLoading = true
        Io.run { PhotoSource.image(a, want, w)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
            .onMain(a) { bmp, _ ->
                a.photoLoading = false
                if (a.isDestroyed) return@onMain
                // Moves past a failed photo too, so one bad file doesn't stop the show.
                a.photoIndex = want
                if (bmp != null) a.showPhoto(bmp)
                a.handler.postDelayed(this, if (bmp != null) maxOf(PhotoSource.intervalS(a), 2) * 1000L else 2000L)
            }
    }
}
