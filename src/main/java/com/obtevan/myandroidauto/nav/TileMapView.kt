package com.obtevan.myandroidauto.nav

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.hypot

/**
 * The map on the phone: draws [renderer], pans with one finger, zooms with a pinch or a double
 * tap, and tells [setOnUserPan]'s listener when the user drags it.
 */
class TileMapView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    val renderer = MapRenderer(resources.displayMetrics.density) { postInvalidate() }

    private var onUserPan: (() -> Unit)? = null
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false
    private var pinch = 1f

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            // The zoom is whole levels: a step for each doubling (or halving) of the finger spread.
            pinch *= d.scaleFactor
            val step = if (pinch > 1.6f) 1 else if (pinch < 0.625f) -1 else return true
            renderer.zoomAt(step, d.focusX, d.focusY)
            pinch = 1f
            invalidate()
            return true
        }
    })

    private val taps = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            renderer.zoomAt(1, e.x, e.y)
            invalidate()
            return true
        }
    })

    fun setOnUserPan(listener: () -> Unit) { onUserPan = listener }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        renderer.width = w
        renderer.height = h
    }

    override fun onDraw(canvas: Canvas) = renderer.draw(canvas, width, height)

    override fun onTouchEvent(e: MotionEvent): Boolean {
        scaler.onTouchEvent(e)
        taps.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = e.x; lastY = e.y; dragging = false; pinch = 1f }
            // The finger left on the glass becomes the drag anchor, so the map does not jump.
            MotionEvent.ACTION_POINTER_UP -> {
                val i = if (e.actionIndex == 0) 1 else 0
                lastX = e.getX(i); lastY = e.getY(i)
            }
            MotionEvent.ACTION_MOVE -> if (e.pointerCount == 1 && !scaler.isInProgress) {
                val dx = e.x - lastX; val dy = e.y - lastY
                if (!dragging && hypot(dx, dy) > slop) { dragging = true; onUserPan?.invoke() }
                if (dragging) {
                    renderer.panBy(dx, dy)
                    lastX = e.x; lastY = e.y
                    invalidate()
                }
            }
        }
        return true
    }
}
