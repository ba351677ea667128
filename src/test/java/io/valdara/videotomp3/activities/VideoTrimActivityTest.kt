/*
 * Robolectric tests for VideoTrimActivity, which is launched with a videoPath extra. Its shadowed
 * VideoView is given a 60000 ms duration and a fired prepared callback, standing in for a loaded
 * video. Taps on timeLineBar choose the trim range. trimVideoButton returns the path, msTrimStart
 * as a Long and msTrimEnd as an Int in the result intent.
 */
package io.valdara.videotomp3.activities

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.VideoView

import io.valdara.videotomp3.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.time.Duration
import java.util.TimerTask

@RunWith(RobolectricTestRunner::class)
class VideoTrimActivityTest {

    private fun preparedTrim(): VideoTrimActivity {
        val trim = Robolectric.buildActivity(VideoTrimActivity::class.java, Intent().putExtra("videoPath", "/sdcard/clip.mp4")).setup().get()
        val video = shadowOf(trim.findViewById<VideoView>(R.id.videoPlayerView))
        video.setDuration(60000)
        // The duration is set before onPrepared fires, so the activity reads 60000 ms when it
        // handles preparation.
        video.onPreparedListener.onPrepared(MediaPlayer())
        return trim
    }

    /**
     * Sends a DOWN and then an UP at the same x, a fraction of the bar's width along. Example:
     * 0.25 of a 60000 ms video gives 15000 ms.
     */
    private fun drag(bar: View, fraction: Float) {
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val time = SystemClock.uptimeMillis()
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time, action, bar.width * fraction, 1f, 0))
        }
    }

    @Test
    fun draggedRangeIsReturned() {
        val trim = preparedTrim()
        val bar = trim.findViewById<View>(R.id.timeLineBar)
        drag(bar, 0.25f)
        // The first tap sets the start at 15000 ms and the second sets the end at 45000 ms, so 30
        // seconds are selected and the player seeks to the start.
        drag(bar, 0.75f)
        assertEquals("30 seconds selected", trim.findViewById<TextView>(R.id.selectedSecondsTextView).text.toString())
        assertEquals(15000, trim.videoPlayerView!!.currentPosition)

        trim.findViewById<View>(R.id.trimVideoButton).performClick()
        val result = shadowOf(trim).resultIntent
        assertEquals("/sdcard/clip.mp4", result.getStringExtra("videoPath"))
        // The start is put as a Long and the end as an Int, so each must be read with the matching
        // getter, or the default 0 comes back.
        assertEquals(15000L, result.getLongExtra("msTrimStart", 0))
        assertEquals(45000, result.getIntExtra("msTrimEnd", 0))
    }

    @Test
    fun endNeverChosenExportsWholeDuration() {
        val trim = preparedTrim()
        trim.findViewById<View>(R.id.trimVideoButton).performClick()
        // With no taps, the end falls back to the full 60000 ms duration.
        assertEquals(60000, shadowOf(trim).resultIntent.getIntExtra("msTrimEnd", 0))
    }

    @Test
    fun leavingCancelsEveryTimer() {
        val controller = Robolectric.buildActivity(VideoTrimActivity::class.java, Intent().putExtra("videoPath", "/sdcard/clip.mp4")).setup()
        val first = controller.get().playingTimer
        // Idling 1 ms lets the activity replace playingTimer, so both the first timer and the
        // later one are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        controller.destroy()
        for (timer in listOf(first, controller.get().playingTimer)) {
            // java.util.Timer throws on schedule once it is cancelled, so a failure here shows
            // that timer was cancelled.
            assertTrue(runCatching { timer.schedule(object : TimerTask() { override fun run() {} }, 60000) }.isFailure)
        }
    }
}
