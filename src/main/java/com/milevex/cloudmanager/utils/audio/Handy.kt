/*
 * Reads an audio file's length in milliseconds by preparing a private MediaPlayer. After release
 * the player is null, so getDuration then returns null.
 */
package com.milevex.cloudmanager.utils.audio

import android.media.MediaPlayer
import java.io.IOException

class Handy {
    private var mp: MediaPlayer? = MediaPlayer()

    fun getDuration(dataSource: String): Int? {
        try {
            mp?.reset()
            // Every occurrence of Recorder.AUDIO_EXT is replaced, so x.opus is read as x.wav.
            mp?.setDataSource(dataSource.replace(Recorder.AUDIO_EXT, "wav"))
            mp?.prepare()
            return mp?.duration
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
        // Each of the four caught failures ends here with null.
        return null
    }

    fun release() {
        mp?.release()
        mp = null
    }
}
