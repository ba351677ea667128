package io.valdara.videotomp3.mediautils

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Wraps raw PCM in a WAV file.
 */
object PCMToWav {

    private const val HEADER_SIZE = 44

    /**
     * Writes a 44-byte WAV header for the PCM's channels, rate and bit depth, then the PCM. The
     * byte rate follows from those three, so the source bitrate is not written.
     */
    @JvmStatic
    fun PCMToWAV(pcm: File, wav: File, channels: Int, sampleRate: Int, bitsPerSample: Int, bitrate: Int) {

        val dataSize = pcm.length().toInt()
        val blockAlign = channels * bitsPerSample / 8
        val header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(HEADER_SIZE - 8 + dataSize).put("WAVE".toByteArray())
        header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
        header.putInt(sampleRate).putInt(sampleRate * blockAlign).putShort(blockAlign.toShort())
        header.putShort(bitsPerSample.toShort())
        header.put("data".toByteArray()).putInt(dataSize)
        FileOutputStream(wav).use { output ->
            output.write(header.array())
            pcm.inputStream().use { it.copyTo(output) }
        }
    }
}
