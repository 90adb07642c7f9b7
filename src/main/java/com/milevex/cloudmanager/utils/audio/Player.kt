/*
 * Singleton wrapper around one MediaPlayer that plays a source, pauses, resumes by seeking, stops
 * and releases it. Every state change goes through plyState, whose observer logs it and forwards
 * it to listener. playWith prepares synchronously, and the prepared callback starts playback and
 * reports Playing. resume relies on pause having stored currentPosition, and the seek-complete
 * callback restarts playback and reports Resume. After release, the next playWith builds a new
 * player with fresh callbacks.
 */
package com.milevex.cloudmanager.utils.audio

import android.media.AudioAttributes
import android.media.MediaPlayer
import com.milevex.cloudmanager.common.DLog
import java.io.IOException
import kotlin.properties.Delegates

object Player {
    private var player: MediaPlayer? = null
    var listener: PlayerStateListener? = null

    /**
     * Stays 0 until a prepare succeeds, then holds the last prepared track's duration.
     */
    var trackDuration: Int = 0

    /**
     * Reading this before pause assigns it throws IllegalStateException, which resume's catch
     * absorbs.
     */
    private var currentPosition by Delegates.notNull<Int>()
    /**
     * Runs on every assignment, even of the same value, and notifies listener on the assigning
     * thread.
     */
    private var plyState by Delegates.observable(PLYState.Stop) { prop, old, new ->
        DLog.log("$prop -> $old -> $new")
        listener?.change(new)
    }
    val state get() = plyState

    fun playWith(dataSource: String) {
        DLog.log("source: $dataSource")
        // Listeners are only attached when a new player is created
        player = player ?: MediaPlayer().also {
            DLog.log("新建一个播放器")
            // Returning true marks the error as handled, so the completion callback is not called
            // afterwards.
            it.setOnErrorListener { mp, what, extra ->
                DLog.log("mp -> $mp, what -> $what, extra -> $extra")
                plyState = PLYState.Error
                true
            }
            it.setOnPreparedListener { mp ->
                try {
                    mp.start()
                    trackDuration = mp.duration
                    plyState = PLYState.Playing
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }
            it.setOnSeekCompleteListener { mp ->
                try {
                    mp.start()
                    plyState = PLYState.Resume
                    DLog.log("恢复播放")
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }
            it.setOnCompletionListener {
                // A natural end calls stop(true), which reports Stop.
                stop(true)
            }
        }
        // A failure is printed and sets Error, which the listener is told.
        player?.let {
            try {
                it.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                // reset returns a reused player to idle so that a new data source can be set.
                it.reset()
                it.setDataSource(dataSource)
                it.prepare()
                DLog.log("在准备播放器")
            } catch (e: IOException) {
                e.printStackTrace()
                plyState = PLYState.Error
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                plyState = PLYState.Error
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                plyState = PLYState.Error
            } catch (e: SecurityException) {
                e.printStackTrace()
                plyState = PLYState.Error
            }
        }
    }

    fun pause() {
        try {
            player?.pause()
            // Falls back to 0 only when player is null.
            currentPosition = player?.currentPosition ?: 0
            plyState = PLYState.Pause
            DLog.log("暂停播放")
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    fun resume() {
        try {
            // Playback restarts in the seek-complete callback, not here.
            player?.seekTo(currentPosition)
            DLog.log("即将恢复播放")
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    fun stop(requireCallback: Boolean) {
        try {
            player?.stop()
            DLog.log("停止了")
            // With false the player stops silently and no state change is sent.
            if (requireCallback) plyState = PLYState.Stop
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    fun release() {
        // plyState is left unchanged here; clearing the reference makes the next playWith create a
        // new player.
        player?.release()
        player = null
        DLog.log("释放了")
    }
}
