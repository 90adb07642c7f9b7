/*
 * Declares start, stop and cancel actions for a voice recording.
 */
package com.milevex.cloudmanager.user.voice.ui

/**
 * 声音操作接口
 */
interface VoiceOprCallback {
    fun startRecord()

    fun stopRecord()

    fun cancelRecord()
}
