package com.milevex.cloudmanager.user.voice.voiceprint

import android.media.MediaRecorder
import com.milevex.cloudmanager.common.DLog
import java.io.IOException

/**
 * Wraps one MediaRecorder that writes microphone audio as AAC to a file. Callers configure it with
 * setUpRecorder, then call startRecording, then stopRecording, which resets the recorder so it can
 * be configured again. releaseRecorder ends its use.
 */
class VoiceHelper {
    val recorder by lazy { MediaRecorder() }
    var completion: (() -> Unit)? = null


    /**
     * Returns false if the recorder rejects a setting in its current state. The setters must run
     * in this order: source, then format, then encoder.
     */
    fun setUpRecorder(absPath: String): Boolean {
        try {
            recorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(absPath)
            }
        } catch (e: IllegalStateException) {
            DLog.log(e.printStackTrace())
            return false
        }
        return true
    }

    /**
     * Failures are only logged, so callers cannot tell whether recording began.
     */
    fun startRecording() {
        try {
            recorder.apply {
                prepare()
                start()
            }

            DLog.log("声纹识别：开始")
        } catch (e: IOException) {
            DLog.log(e.printStackTrace())
        } catch (e: IllegalStateException) {
            DLog.log("State Error: " + e.localizedMessage)
        }
    }

    /**
     * reset lets setUpRecorder configure the recorder again, also after a failed stop. completion
     * runs only if stop succeeds.
     */
    fun stopRecording() {
        try {
            recorder.apply {
                stop()
                reset()
            }

            DLog.log("声纹识别：结束")
            completion?.invoke()
        } catch (e: IllegalStateException) {
            recorder.reset()
        }

    }

    /**
     * Call this last, because the lazy property keeps this same instance after release.
     */
    fun releaseRecorder() {
        recorder.apply {
            release()
        }

    }
}
