/*
 * Writes six 16-bit samples as raw little-endian PCM and converts them with PCMToWav at 22050 Hz.
 * It then checks the WAV header fields byte by byte and reads the samples back through WaveReader,
 * for both mono and stereo. A file with no WAV header must make openWave throw IOException.
 */
package io.valdara.videotomp3.mediautils

import io.valdara.videotomp3.mediautils.wav.WaveReader

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class WavTest {

    private val samples = shortArrayOf(1, -2, 300, -32768, 32767, 0)

    private fun wav(channels: Int): File {
        val pcm = File.createTempFile("test", ".pcm")
        val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { bytes.putShort(it) }
        pcm.writeBytes(bytes.array())
        val wav = File.createTempFile("test", ".wav")
        PCMToWav.PCMToWAV(pcm, wav, channels, 22050, 16, 128000)
        return wav
    }

    @Test
    fun headerDescribesThePcm() {
        val header = ByteBuffer.wrap(wav(2).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // A 44-byte header plus 6 samples of 2 bytes each gives 56 bytes.
        assertEquals(44 + 12, header.capacity())
        assertEquals("RIFF", String(header.array(), 0, 4))
        // The RIFF size counts everything after its first 8 bytes: 56 - 8 = 48.
        assertEquals(36 + 12, header.getInt(4))
        assertEquals("WAVEfmt ", String(header.array(), 8, 8))
        assertEquals(1, header.getShort(20).toInt())
        assertEquals(2, header.getShort(22).toInt())
        assertEquals(22050, header.getInt(24))
        // Byte rate is 22050 frames times 2 channels times 2 bytes, which is 88200.
        assertEquals(22050 * 4, header.getInt(28))
        assertEquals(4, header.getShort(32).toInt())
        assertEquals(16, header.getShort(34).toInt())
        assertEquals("data", String(header.array(), 36, 4))
        assertEquals(12, header.getInt(40))
    }

    @Test
    fun stereoReadsBackPerChannel() {
        val reader = WaveReader(wav(2))
        reader.openWave()
        assertEquals(2, reader.getChannels())
        val left = ShortArray(10)
        val right = ShortArray(10)
        // Stereo samples are interleaved, so the six samples form 3 frames, with the even-index
        // samples going left and the odd-index ones going right.
        assertEquals(3, reader.read(left, right, 10))
        assertArrayEquals(shortArrayOf(1, 300, 32767), left.copyOf(3))
        assertArrayEquals(shortArrayOf(-2, -32768, 0), right.copyOf(3))
        // Once the data chunk is used up, read returns 0 rather than throwing.
        assertEquals(0, reader.read(left, right, 10))
    }

    @Test
    fun monoReadsBackInChunks() {
        val reader = WaveReader(wav(1))
        reader.openWave()
        assertEquals(1, reader.getChannels())
        val buffer = ShortArray(4)
        assertEquals(4, reader.read(buffer, 4))
        assertArrayEquals(samples.copyOf(4), buffer)
        // The second read of 4 samples finds only the last 2 left.
        assertEquals(2, reader.read(buffer, 4))
        assertArrayEquals(samples.copyOfRange(4, 6), buffer.copyOf(2))
        assertEquals(0, reader.read(buffer, 4))
    }

    @Test(expected = IOException::class)
    fun otherFilesAreRefused() {
        val file = File.createTempFile("test", ".pcm")
        // 64 zero bytes carry no RIFF header, which is what openWave refuses.
        file.writeBytes(ByteArray(64))
        WaveReader(file).openWave()
    }
}
