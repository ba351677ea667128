package io.valdara.videotomp3.activities

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import io.valdara.videotomp3.R

/**
 * Plays the audio file named by AUDIO_FILE_NAME, with one play/pause button.
 */
class AudioPlayerActivity : AppCompatActivity() {

    companion object {
        const val AUDIO_FILE_NAME = "AUDIO_FILE_NAME"
    }

    var mediaPlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_player)

        mediaPlayer = MediaPlayer()
        mediaPlayer!!.setDataSource(this, Uri.parse(intent.getStringExtra(AUDIO_FILE_NAME)))
        mediaPlayer!!.prepare()
        mediaPlayer!!.start()
    }

    fun playPauseTouched(view: View) {

        val player = mediaPlayer ?: return
        if (player.isPlaying) player.pause() else player.start()
        (view as Button).text = if (player.isPlaying) "Pause" else "Play"
    }

    override fun onDestroy() {
        mediaPlayer?.release()
        mediaPlayer = null
        super.onDestroy()
    }
}
