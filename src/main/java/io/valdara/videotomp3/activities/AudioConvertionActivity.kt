/*
 * Turns the audio of a video into an MP3 on a background thread, then opens ShareAudioActivity
 * with the result. The pipeline runs in order: AudioExtractor writes the trimmed audio to an m4a
 * file, and MediaExtractor reads that file's format. AudioToPCM decodes it to PCM, PCMToWav wraps
 * the PCM in a WAV using those format values, and encode feeds the WAV through the LAME Encoder.
 * The PCM and WAV files are deleted afterwards. Any exception on the thread shows a non-cancelable
 * error dialog whose OK button finishes the activity.
 */
package io.valdara.videotomp3.activities

import android.app.AlertDialog
import android.content.Intent
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import io.valdara.videotomp3.R
import io.valdara.videotomp3.mediautils.AudioExtractor
import io.valdara.videotomp3.mediautils.AudioToPCM
import io.valdara.videotomp3.mediautils.PCMToWav
import io.valdara.videotomp3.mediautils.mp3.Encoder
import io.valdara.videotomp3.mediautils.mp3.Lame
import io.valdara.videotomp3.mediautils.wav.WaveReader

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class AudioConvertionActivity : AppCompatActivity() {
    /**
     * Buffer size in bytes (8 KiB) for the MP3 output stream.
     */
    private val OUTPUT_STREAM_BUFFER = 8*1024
    /**
     * Checked once after encoding; if it is null or interrupted, the thread returns without
     * opening the share screen.
     */
    var generationThread: Thread? = null
    /**
     * Set inside encode and closed at its end.
     */
    var outputStream: BufferedOutputStream? = null
    var waveReader: WaveReader? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_convertion)

        Lame.log(false)

        // Missing trim extras default to 0 and are passed straight to genVideoUsingMuxer.
        val videoPath = intent.getStringExtra("videoPath")
        val msTrimStart = intent.getIntExtra("msTrimStart", 0)
        val msTrimEnd = intent.getIntExtra("msTrimEnd", 0)

        generationThread = Thread {
            try {
                val audioExtractor: AudioExtractor = AudioExtractor()

                // The m4a file has a fixed name in the external files directory, so every run
                // writes to the same path.
                val m4aFile = File(getExternalFilesDir(null), "externalFile.m4a")



                audioExtractor.genVideoUsingMuxer(videoPath, m4aFile.path, msTrimStart, msTrimEnd, true, false)

                // These defaults remain whenever the format cannot be read or lacks a key. For
                // example, a track with no channel-count key keeps 2.
                var sampleRate = 44100
                var channels = 2
                var bitsPerSample = 16
                var isHeAacAtHalfRate = false
                var bitrate = 128000

                // Failures here are only printed; conversion goes on with whatever values were
                // read before the failure.
                try {
                    val extractor = MediaExtractor()
                    FileInputStream(m4aFile).use { extractor.setDataSource(it.fd) }
                    val format = extractor.getTrackFormat(0)
                    format.getString(MediaFormat.KEY_MIME)
                    sampleRate = if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) format.getInteger(MediaFormat.KEY_SAMPLE_RATE) else 44100
                    if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    if (format.containsKey("bits-per-sample")) bitsPerSample = format.getInteger("bits-per-sample")
                    // HE-AAC streams reported at 22050 Hz are decoded at 44100 Hz
                    if (format.containsKey(MediaFormat.KEY_AAC_PROFILE) && format.getInteger(MediaFormat.KEY_AAC_PROFILE) == MediaCodecInfo.CodecProfileLevel.AACObjectHE && sampleRate == 22050) {
                        isHeAacAtHalfRate = true
                    }
                    bitrate = if (format.containsKey(MediaFormat.KEY_BIT_RATE)) format.getInteger(MediaFormat.KEY_BIT_RATE) else 128000
                    extractor.release()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Worked case: an HE-AAC track reported at 22050 Hz gets 44100 written into the
                // WAV header, while any other track at 22050 keeps 22050.
                if (isHeAacAtHalfRate) {
                    sampleRate = 44100
                }

                val audioToPCM = AudioToPCM()
                val pcmFile = audioToPCM.convert(m4aFile.path, this)
                val wavFile = File.createTempFile("wavFile", ".wav", cacheDir)
                // The WAV header takes its values from the m4a format, not from the PCM data
                // itself.
                PCMToWav.PCMToWAV(pcmFile, wavFile, channels, sampleRate, bitsPerSample, bitrate)

                val mp3File = encode(wavFile)
                pcmFile.delete()
                wavFile.delete()



                // This is the only cancellation check, and it comes after all conversion work is
                // finished.
                if (generationThread == null || generationThread!!.isInterrupted) {
                    return@Thread
                }

                val runnable = Runnable {
                    val shareAudioIntent = Intent (this, ShareAudioActivity::class.java)
                    // The MP3 location is passed as a file URI string under "audioPath".
                    shareAudioIntent.putExtra("audioPath", Uri.fromFile(mp3File).toString())
                    finish()
                    startActivity(shareAudioIntent)
                }
                // Activity navigation must run on the main thread, so the work is posted with
                // runOnUiThread.
                this.runOnUiThread(runnable)
            } catch (e: Exception) {
                val runnable = Runnable {
                    try {
                        // Any failure while building or showing the dialog is only printed.
                        AlertDialog.Builder(this)
                            .setTitle("Error")
                            .setMessage("An error has occurred, please try again and if this error continues you should try another audio file")
                            .setCancelable(false)
                            .setPositiveButton("OK") { _, _ ->
                                this.finish()
                            }
                            .show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                this.runOnUiThread(runnable)
            }
        }

        generationThread?.start()
    }

    /**
     * Encodes a WAV file to a temporary MP3 in cacheDir and returns it. It reads the sample rate
     * and channel count, opens a WaveReader, and encodes sample chunks in a loop until the reader
     * returns no more. It then flushes the encoder and closes the output stream.
     */
    internal fun encode(inputFile: File): File {
        var sampleRate = 44100
        var channels = 2
        var bitsPerSample = 16

        try {
            val extractor = MediaExtractor()
            FileInputStream(inputFile).use { extractor.setDataSource(it.fd) }
            val format = extractor.getTrackFormat(0)
            format.getString(MediaFormat.KEY_MIME)
            // Falls back to 44100 Hz and 2 channels when a key is missing or the format read
            // throws.
            sampleRate = if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) format.getInteger(MediaFormat.KEY_SAMPLE_RATE) else 44100
            channels = if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 2
            if (format.containsKey("bits-per-sample")) bitsPerSample = format.getInteger("bits-per-sample")
            extractor.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val mp3File = File.createTempFile("output", ".mp3", cacheDir)

        val outBitrate = 128000

        waveReader = WaveReader(inputFile)

        try {
            waveReader?.openWave()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // The same sampleRate is passed in both rate positions, and the output bitrate is fixed at
        // 128000 whatever the source bitrate was.
        val encoder = Encoder.Builder(sampleRate, channels, sampleRate, outBitrate).create()
        try {
            outputStream = BufferedOutputStream(FileOutputStream(mp3File), OUTPUT_STREAM_BUFFER)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        // Each per-channel short buffer holds 18192 samples, and the encoded byte buffer has the
        // same length.
        val wavBufferSize: Int = 18192

        val wavBufferLeft: ShortArray = ShortArray(wavBufferSize)
        val wavBufferRight: ShortArray = ShortArray(wavBufferSize)
        val encodedDataArray = ByteArray(wavBufferSize)

        var numberOfSamplesRead: Int
        // The channel count from the WAV header picks the path: exactly 2 takes the stereo branch,
        // and anything else, including null, takes the mono branch.
        val readerChannels = waveReader?.getChannels()

        while (true) {
            try {
                if (readerChannels != null && readerChannels == 2) {
                    // Fills the left and right buffers with up to wavBufferSize samples each and
                    // returns the count per channel.
                    numberOfSamplesRead = waveReader!!.read(wavBufferLeft, wavBufferRight, wavBufferSize)
                    // A count of zero or less marks the end of the data and leaves the loop.
                    if (numberOfSamplesRead <= 0) break
                    val bytesEncoded = encoder.encode(wavBufferLeft, wavBufferRight, numberOfSamplesRead, encodedDataArray)
                    // The encoder can return 0 while it buffers input, in which case nothing is
                    // written.
                    if (bytesEncoded > 0) {
                        try {
                            outputStream?.write(encodedDataArray, 0, bytesEncoded)
                        } catch (e: IOException) {
                            e.printStackTrace()
                            throw e
                        }

                    }
                } else {
                    numberOfSamplesRead = waveReader!!.read(wavBufferLeft, wavBufferSize)
                    if (numberOfSamplesRead <= 0) break
                    // In mono, the left buffer is passed as both channels.
                    val bytesEncoded = encoder.encode(wavBufferLeft, wavBufferLeft, numberOfSamplesRead, encodedDataArray)
                    if (bytesEncoded > 0) {
                        try {
                            outputStream!!.write(encodedDataArray, 0, bytesEncoded)
                        } catch (e: IOException) {
                            e.printStackTrace()
                            throw e
                        }

                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // The IOException is rethrown and reaches the thread's catch, which shows the
                // error dialog.
                throw e
            }

        }
        waveReader?.close()

        // The flush has to come after the last samples are encoded and before the stream is
        // closed, so the final frames reach the file.
        val bytesEncoded = encoder.flush(encodedDataArray)
        if (bytesEncoded > 0) {
            try {
                outputStream?.write(encodedDataArray, 0, bytesEncoded)
            } catch (e: IOException) {
                e.printStackTrace()
                throw e
            }

        }
        // Closing also writes out any bytes still held in the 8 KiB buffer.
        outputStream?.close()
        return mp3File
    }

}
