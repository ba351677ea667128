/*
 * Plays the video named by the "videoPath" extra, lets the user pick a start and end with
 * RangeSeekBarView, and returns that range to the caller. onCreate wires the listeners and starts
 * playback. Once the media is prepared, onVideoPrepared fits the view to the video's aspect ratio,
 * stores the duration and resets the selection to the whole video. A Timer ticking every 50 ms
 * pushes the position to the progress listeners and keeps playback looping inside the selection.
 * Thumb moves update mStartPosition and mEndPosition and mirror them into lastStartMilliseconds
 * and lastEndMilliseconds, which both the timer and touchExport read.
 */
package io.valdara.videotomp3.activities

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

import io.valdara.videotomp3.R
import io.valdara.videotomp3.views.videotrimmer.OnProgressVideoListener
import io.valdara.videotomp3.views.videotrimmer.ProgressBarView
import io.valdara.videotomp3.views.videotrimmer.RangeSeekBarView
import io.valdara.videotomp3.views.videotrimmer.TimeLineView

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class VideoTrimActivity : AppCompatActivity() {

    var videoPlayerView: VideoView? = null

    var playingTimer = Timer()
    private var playingVideoTask: TimerTask? = null

    var secondsSelectedTextView: TextView? = null


    private var mVideoProgressIndicator: ProgressBarView? = null
    private var mRangeSeekBarView: RangeSeekBarView? = null
    private var mLinearVideo: RelativeLayout? = null
    private var mHolderTopView: SeekBar? = null


    private var mTimeLineView: TimeLineView? = null
    private var mDuration = 0
    private var mStartPosition = 0
    private var mEndPosition = 0

    private var mResetSeekBar = true
    private var mTimeVideo = 0
    private var mListeners: ArrayList<OnProgressVideoListener>? = null


    var lastStartMilliseconds: Long = 0
    var lastEndMilliseconds: Long = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_trim)

        mLinearVideo = findViewById(R.id.layout_surface_view)
        mTimeLineView = findViewById(R.id.timeLineView)
        mHolderTopView = findViewById(R.id.handlerTop)
        mVideoProgressIndicator = findViewById(R.id.timeVideoView)
        mRangeSeekBarView = findViewById(R.id.timeLineBar)
        // The progress indicator is the only listener that receives the timer's position updates.
        mListeners = arrayListOf(mVideoProgressIndicator!!)
        mRangeSeekBarView!!.onSeek = { thumb, value -> onSeekThumbs(thumb, value) }
        mHolderTopView!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = onPlayerIndicatorSeekChanged(progress, fromUser)
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        val videoPath = intent.getStringExtra("videoPath")
        val trimButtonText = intent.getStringExtra("trimButtonText")
        if (trimButtonText != null) {
            val button = findViewById<TextView>(R.id.trimVideoButton)
            button.text = trimButtonText
        }

        this.secondsSelectedTextView = findViewById(R.id.selectedSecondsTextView)

        this.videoPlayerView = findViewById(R.id.videoPlayerView)
        this.videoPlayerView!!.setOnPreparedListener { onVideoPrepared(it) }
        this.videoPlayerView!!.setOnCompletionListener { onVideoCompleted() }
        // This text is replaced by setSeekBarPosition once the video is prepared.
        this.secondsSelectedTextView?.text = "${this.videoPlayerView!!.duration / 1000} seconds selected"

        this.videoPlayerView?.setVideoPath(videoPath)
        this.videoPlayerView?.start()

        // Posting to the main looper with a 1 ms delay runs the timeline setup and timer start
        // after onCreate returns.
        Handler(Looper.getMainLooper()).postDelayed(Runnable {

            this.mTimeLineView!!.setVideo(videoPath)
            this.startPlayingTimer()
        }, 1)
    }


    override fun onDestroy() {
        playingTimer.cancel()
        super.onDestroy()
    }


    fun touchExport(view: View) {

        // An end of 0 is taken to mean no end was chosen, so the full duration is used instead.
        // For example, lastEndMilliseconds 7500 gives 7500, and 0 gives the video's duration. Note
        // that msTrimStart is put as a Long and msTrimEnd as an Int, so the receiver must read
        // each with the matching type.
        val msTrimEnd: Int? = if (this.lastEndMilliseconds.toInt() != 0) this.lastEndMilliseconds.toInt() else this.videoPlayerView?.duration

        val intent = Intent()
        intent.putExtra("videoPath", getIntent().getStringExtra("videoPath"))
        intent.putExtra("msTrimStart", this.lastStartMilliseconds)
        intent.putExtra("msTrimEnd", msTrimEnd)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }


    /**
     * A cancelled Timer cannot be scheduled again, which is why a fresh one is created each time.
     * The task runs on the Timer's own thread every 50 ms, starting after 1 ms.
     */
    private fun startPlayingTimer() {

        // The previous Timer is cancelled and a new one made on each call.
        this.playingTimer.cancel()
        this.playingTimer = Timer()
        this.playingVideoTask = object : TimerTask() {
            override fun run() {

                val position = videoPlayerView?.currentPosition ?: 0
                mListeners?.forEach { it.updateProgress(position, mDuration) }

                // With an end set, passing it jumps back to the start, which gives looping inside
                // the selection. With no end set, a player that has stopped past 0 is rewound and
                // restarted. A failure to start cancels the timer, which ends all further updates.
                if (videoPlayerView != null
                    && lastEndMilliseconds.toInt() != 0
                    && videoPlayerView!!.currentPosition > lastEndMilliseconds) {

                    videoPlayerView!!.seekTo(lastStartMilliseconds.toInt())
                } else if (videoPlayerView != null
                    && lastEndMilliseconds.toInt() == 0
                    && videoPlayerView!!.currentPosition > 0
                    && !videoPlayerView!!.isPlaying) {

                    videoPlayerView!!.seekTo(lastStartMilliseconds.toInt())
                    try {
                        videoPlayerView!!.start()
                    } catch (e: Exception) {
                        playingTimer.cancel()
                    }
                }
            }
        }
        playingTimer.schedule(playingVideoTask, 1, 50)
    }


    private fun setProgressBarPosition(position: Int) {

        if (mDuration > 0) {
            // The handle bar uses a 0 to 1000 scale. For example, position 3000 in a 12000 ms
            // video gives 250. The mDuration check avoids dividing by zero before the video is
            // prepared.
            val pos = 1000L * position / mDuration
            if (mHolderTopView != null) {
                mHolderTopView!!.progress = pos.toInt()
            }
        }
    }


    private fun onPlayerIndicatorSeekChanged(progress: Int, fromUser: Boolean) {

        // This is the reverse mapping: progress 250 in a 12000 ms video gives 3000 ms. A user drag
        // outside the selection snaps the bar back to the nearest edge. The programmatic update
        // then arrives with fromUser false, so it does not clamp again.
        val position = (mDuration * progress / 1000L).toInt()
        if (fromUser) {
            if (position < mStartPosition) {
                setProgressBarPosition(mStartPosition)
            } else if (position > mEndPosition) {
                setProgressBarPosition(mEndPosition)
            }
        }
    }


    private fun onSeekThumbs(thumb: Int, value: Float) {

        // value is percent of the video.
        val position = (mDuration * value / 100).toInt()
        if (thumb == RangeSeekBarView.THUMB_START) mStartPosition = position else mEndPosition = position
        // Both mirrors are refreshed on every move, so the timer always sees the current pair.
        // Playback then jumps to the start of the selection.
        lastStartMilliseconds = mStartPosition.toLong()
        lastEndMilliseconds = mEndPosition.toLong()
        setProgressBarPosition(mStartPosition)
        videoPlayerView!!.seekTo(mStartPosition)
        mTimeVideo = mEndPosition - mStartPosition
        secondsSelectedTextView?.text = "${mTimeVideo / 1000} seconds selected"
    }


    private fun onVideoCompleted() {

        // Only rewinds to the start. The timer's branch for a stopped player restarts playback
        // when the position is past 0.
        videoPlayerView!!.seekTo(mStartPosition)
    }


    private fun setSeekBarPosition() {

        // Selects the whole video. lastStartMilliseconds and lastEndMilliseconds are left
        // untouched, so until a thumb moves the timer treats the end as unset.
        mStartPosition = 0
        mEndPosition = mDuration
        setProgressBarPosition(mStartPosition)

        videoPlayerView!!.seekTo(mStartPosition)
        mTimeVideo = mDuration
        secondsSelectedTextView?.text = "${mTimeVideo / 1000} seconds selected"
        mRangeSeekBarView!!.initMaxWidth()
    }


    private fun onVideoPrepared(mp: MediaPlayer) {

        val videoWidth = mp.videoWidth
        val videoHeight = mp.videoHeight
        val videoProportion = videoWidth.toFloat() / videoHeight.toFloat()
        val screenWidth = mLinearVideo!!.width
        val screenHeight = mLinearVideo!!.height
        val screenProportion = screenWidth.toFloat() / screenHeight.toFloat()
        val lp = videoPlayerView!!.layoutParams
        // Fits the video inside the container while keeping its shape. For example, a 1920x1080
        // video (1.78) in a 1080x1920 area (0.5625) is wider than the area, so it gets width 1080
        // and height 1080 / 1.78 ≈ 607.
        if (videoProportion > screenProportion) {
            lp.width = screenWidth
            lp.height = (screenWidth.toFloat() / videoProportion).toInt()
        } else {
            lp.width = (videoProportion * screenHeight.toFloat()).toInt()
            lp.height = screenHeight
        }
        videoPlayerView!!.layoutParams = lp
        // The duration is read only here, after preparation, so every position conversion depends
        // on this callback having run.
        mDuration = videoPlayerView!!.duration
        setSeekBarPosition()
    }
}
