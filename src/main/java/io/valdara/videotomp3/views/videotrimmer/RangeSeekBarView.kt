package io.valdara.videotomp3.views.videotrimmer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import kotlin.math.abs

/**
 * Two thumbs over the timeline, a start and an end, that the user drags. Their values are percent
 * of the video, and the start never passes the end.
 */
class RangeSeekBarView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    companion object {
        const val THUMB_START = 0
        const val THUMB_END = 1
    }

    /** Told which thumb moved and where it now stands, in percent. */
    var onSeek: ((thumb: Int, value: Float) -> Unit)? = null

    private val values = floatArrayOf(0f, 100f)
    private var draggedThumb = -1
    private val thumbWidth = 8 * resources.displayMetrics.density
    private val thumbPaint = Paint().apply { color = 0xFFFFFFFF.toInt() }
    private val shadowPaint = Paint().apply { color = 0xB0000000.toInt() }

    /** Sets the thumbs to the whole video. */
    fun initMaxWidth() {
        values[THUMB_START] = 0f
        values[THUMB_END] = 100f
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        val value = (event.x * 100f / width).coerceIn(0f, 100f)
        when (event.action) {
            MotionEvent.ACTION_DOWN ->
                draggedThumb = if (abs(value - values[THUMB_START]) <= abs(value - values[THUMB_END])) THUMB_START else THUMB_END
            MotionEvent.ACTION_MOVE -> if (draggedThumb < 0) return true
            else -> {
                draggedThumb = -1
                return true
            }
        }
        values[draggedThumb] = if (draggedThumb == THUMB_START) minOf(value, values[THUMB_END]) else maxOf(value, values[THUMB_START])
        onSeek?.invoke(draggedThumb, values[draggedThumb])
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {

        val start = width * values[THUMB_START] / 100f
        val end = width * values[THUMB_END] / 100f
        val bottom = height.toFloat()
        canvas.drawRect(0f, 0f, start, bottom, shadowPaint)
        canvas.drawRect(end, 0f, width.toFloat(), bottom, shadowPaint)
        canvas.drawRect(start, 0f, start + thumbWidth, bottom, thumbPaint)
        canvas.drawRect(end - thumbWidth, 0f, end, bottom, thumbPaint)
    }
}
