package io.valdara.videotomp3.views.videotrimmer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.util.AttributeSet
import android.view.View

/**
 * Frames of the video side by side across the view's width, each as wide as the view is high.
 */
class TimeLineView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val frames = ArrayList<Bitmap>()

    fun setVideo(path: String?) {

        frames.clear()
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: return
            val durationUs = duration.toLong() * 1000
            val count = (width + height - 1) / maxOf(height, 1)
            for (i in 0 until count) {
                retriever.getFrameAtTime(durationUs * i / count)?.let { frames.add(it) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            retriever.release()
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        frames.forEachIndexed { i, frame ->
            canvas.drawBitmap(frame, null, Rect(i * height, 0, (i + 1) * height, height), null)
        }
    }
}
