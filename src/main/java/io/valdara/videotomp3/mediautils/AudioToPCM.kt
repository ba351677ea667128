package io.valdara.videotomp3.mediautils

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat

import java.io.File
import java.io.FileOutputStream

/**
 * Decodes the audio track of a file to raw 16-bit PCM.
 */
class AudioToPCM {

    private val TIMEOUT_US = 10000L

    /** Decodes the first audio track of path into a PCM file in the cache dir, and returns it. */
    fun convert(path: String, context: Context): File {

        val extractor = MediaExtractor()
        extractor.setDataSource(path)
        val track = (0 until extractor.trackCount).first {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)!!.startsWith("audio/")
        }
        extractor.selectTrack(track)
        val format = extractor.getTrackFormat(track)
        val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        codec.configure(format, null, null, 0)
        codec.start()

        val pcmFile = File.createTempFile("pcm", ".pcm", context.cacheDir)
        val bufferInfo = MediaCodec.BufferInfo()
        var inputDone = false
        try {
            FileOutputStream(pcmFile).use { output ->
                while (true) {
                    if (!inputDone) {
                        val inputIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                        if (inputIndex >= 0) {
                            val size = extractor.readSampleData(codec.getInputBuffer(inputIndex)!!, 0)
                            inputDone = size < 0
                            if (inputDone) {
                                codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            } else {
                                codec.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    val outputIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
                    if (outputIndex >= 0) {
                        val pcm = ByteArray(bufferInfo.size)
                        val outputBuffer = codec.getOutputBuffer(outputIndex)!!
                        outputBuffer.position(bufferInfo.offset)
                        outputBuffer.get(pcm)
                        output.write(pcm)
                        codec.releaseOutputBuffer(outputIndex, false)
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
            }
        } finally {
            codec.stop()
            codec.release()
            extractor.release()
        }
        return pcmFile
    }
}
