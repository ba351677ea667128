package io.valdara.videotomp3.activities

import android.app.AlertDialog
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

import java.io.File
import kotlin.math.abs
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class AudioConvertionActivityTest {

    private fun convert(videoPath: String): AudioConvertionActivity {
        val intent = Intent().putExtra("videoPath", videoPath).putExtra("msTrimStart", 0).putExtra("msTrimEnd", 1000)
        val activity = Robolectric.buildActivity(AudioConvertionActivity::class.java, intent).setup().get()
        activity.generationThread!!.join()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun trimmedAudioBecomesMp3() {
        // One second of 16-bit stereo at 44100 Hz. Robolectric's extractor reads only registered
        // sources and its muxer writes the samples as they are, so the m4a is registered too.
        val pcm = ByteArray(44100 * 4) { (sin(it / 40.0) * 100).toInt().toByte() }
        val format = MediaFormat.createAudioFormat("audio/raw", 44100, 2)
        val m4a = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "externalFile.m4a")
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/clip.mp4"), format, pcm)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(m4a.path), format, pcm)

        val activity = convert("/sdcard/clip.mp4")
        assertArrayEquals(pcm, m4a.readBytes())
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(ShareAudioActivity::class.java.name, share.component!!.className)
        assertTrue(activity.isFinishing)

        // Walks the MPEG-1 Layer III frames: each is 128 kbps and holds 1152 samples.
        val mp3 = File(Uri.parse(share.getStringExtra("audioPath")).path!!).readBytes()
        var position = 0
        var frames = 0
        while (position + 4 <= mp3.size) {
            assertEquals(0xFF, mp3[position].toInt() and 0xFF)
            assertEquals(0xFB, mp3[position + 1].toInt() and 0xFF)
            assertEquals(9, (mp3[position + 2].toInt() shr 4) and 15)
            position += 144 * 128000 / 44100 + ((mp3[position + 2].toInt() shr 1) and 1)
            frames++
        }
        assertEquals(mp3.size, position)
        assertTrue("$frames frames", abs(frames * 1152 - 44100) <= 3 * 1152)
    }

    @Test
    fun unreadableVideoShowsErrorDialog() {
        val activity = convert("/sdcard/missing.mp4")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Error", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
