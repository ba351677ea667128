package io.valdara.videotomp3.views.videotrimmer

/**
 * Told the playing position of the video, in milliseconds of max.
 */
interface OnProgressVideoListener {
    fun updateProgress(time: Int, max: Int)
}
