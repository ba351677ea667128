package io.valdara.videotomp3.mediautils.wav

import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads the 16-bit samples of a WAV file, one channel per array.
 */
class WaveReader(private val file: File) {

    private var input: InputStream? = null
    private var channels = 0
    private var dataBytesLeft = 0L

    /** Reads the header up to the start of the samples. */
    @Throws(IOException::class)
    fun openWave() {

        val stream = BufferedInputStream(file.inputStream())
        input = stream
        val riff = readBytes(12)
        if (String(riff, 0, 4) != "RIFF" || String(riff, 8, 4) != "WAVE") throw IOException("${file.name} is not a WAV file")
        while (true) {
            val chunk = readBytes(8)
            val id = String(chunk, 0, 4)
            val size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
            if (id == "data") {
                dataBytesLeft = size
                return
            }
            val body = readBytes(size.toInt())
            if (id == "fmt ") channels = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getShort(2).toInt()
        }
    }

    fun getChannels(): Int = channels

    /** Reads up to numSamples stereo samples; returns how many per channel were read, 0 at the end. */
    @Throws(IOException::class)
    fun read(left: ShortArray, right: ShortArray, numSamples: Int): Int {

        val interleaved = ShortArray(numSamples * 2)
        val read = readShorts(interleaved) / 2
        for (i in 0 until read) {
            left[i] = interleaved[2 * i]
            right[i] = interleaved[2 * i + 1]
        }
        return read
    }

    /** Reads up to numSamples mono samples; returns how many were read, 0 at the end. */
    @Throws(IOException::class)
    fun read(buffer: ShortArray, numSamples: Int): Int = readShorts(buffer, numSamples)

    fun close() {
        input?.close()
    }

    private fun readShorts(samples: ShortArray, count: Int = samples.size): Int {

        val bytes = ByteArray(minOf(count * 2L, dataBytesLeft).toInt())
        var total = 0
        while (total < bytes.size) {
            val read = input!!.read(bytes, total, bytes.size - total)
            if (read < 0) break
            total += read
        }
        dataBytesLeft -= total
        ByteBuffer.wrap(bytes, 0, total).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples, 0, total / 2)
        return total / 2
    }

    private fun readBytes(count: Int): ByteArray {

        val bytes = ByteArray(count)
        if (input!!.read(bytes) != count) throw IOException("${file.name} ends inside its header")
        return bytes
    }
}
