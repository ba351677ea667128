package io.valdara.videotomp3.mediautils.mp3

/**
 * Switches the encoder's own messages on or off.
 */
object Lame {

    internal var logging = true

    @JvmStatic
    fun log(enabled: Boolean) {
        logging = enabled
    }
}
