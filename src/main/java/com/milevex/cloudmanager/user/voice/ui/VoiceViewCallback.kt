/*
 * Lets a view report a sent message or a cancel.
 */
package com.milevex.cloudmanager.user.voice.ui

/**
 * 语音View层回调
 */
interface VoiceViewCallback {
    fun sendAction(message: String)

    fun cancelAction()
}
