package io.valdara.videotomp3.mediautils.mp3

import de.sciss.jump3r.lowlevel.LameEncoder

import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem

/**
 * Encodes 16-bit samples to MP3 frames with LAME (the pure-Java port jump3r).
 */
class Encoder private constructor(private val lame: LameEncoder, private val channels: Int) {

    private val mp3Buffer = ByteArray(lame.getMP3BufferSize())

    /** outBitrate is in bits per second. */
    class Builder(private val inSampleRate: Int, private val channels: Int, private val outSampleRate: Int, private val outBitrate: Int) {

        fun create(): Encoder {

            val source = AudioFormat(inSampleRate.toFloat(), 16, channels, true, false)
            val target = AudioFormat(LameEncoder.MPEG1L3, outSampleRate.toFloat(), AudioSystem.NOT_SPECIFIED, channels,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED.toFloat(), false, mapOf<String, Any>(LameEncoder.P_BITRATE to outBitrate / 1000))
            val lame = LameEncoder(source, target)
            if (Lame.logging) {
                println("LAME ${lame.encoderVersion}: $inSampleRate Hz to ${lame.effectiveSampleRate} Hz, ${lame.effectiveBitRate} kbps")
            }
            return Encoder(lame, channels)
        }
    }

    /**
     * Encodes samples per channel of left and right (only left when mono) into out, and returns
     * the bytes written.
     */
    fun encode(left: ShortArray, right: ShortArray, samples: Int, out: ByteArray): Int {

        val pcm = ByteBuffer.allocate(samples * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until samples) {
            pcm.putShort(left[i])
            if (channels == 2) pcm.putShort(right[i])
        }
        var written = 0
        for (offset in 0 until pcm.capacity() step lame.getPCMBufferSize()) {
            val length = minOf(lame.getPCMBufferSize(), pcm.capacity() - offset)
            written += copy(lame.encodeBuffer(pcm.array(), offset, length, mp3Buffer), out, written)
        }
        return written
    }

    /** Writes the frames that the encoder still holds into out, and returns the bytes written. */
    fun flush(out: ByteArray): Int {
        val written = copy(lame.encodeFinish(mp3Buffer), out, 0)
        lame.close()
        return written
    }

    private fun copy(count: Int, out: ByteArray, offset: Int): Int {
        System.arraycopy(mp3Buffer, 0, out, offset, count)
        return count
    }
}
