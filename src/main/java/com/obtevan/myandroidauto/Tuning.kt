package com.obtevan.myandroidauto

import android.graphics.Bitmap

/** Sizes for album art (ArtLoader). */
object Tuning {
    /** Bitmaps kept in the art cache. */
    const val artCacheSize = 40
    /** Art is decoded down to about this many pixels across. */
    const val artMaxPx = 300
    val bitmapConfig: Bitmap.Config = Bitmap.Config.RGB_565
}
