package io.valdara.videotomp3.views.videotrimmer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A bar as wide as the played part of the video.
 */
class ProgressBarView(context: Context, attrs: AttributeSet?) : View(context, attrs), OnProgressVideoListener {

    private val paint = Paint().apply { color = 0xFF1565C0.toInt() }
    @Volatile private var progress = 0f

    /** May be called from any thread. */
    override fun updateProgress(time: Int, max: Int) {
        progress = if (max > 0) time.toFloat() / max else 0f
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width * progress, height.toFloat(), paint)
    }
}
