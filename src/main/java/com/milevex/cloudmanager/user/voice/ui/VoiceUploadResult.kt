package com.milevex.cloudmanager.user.voice.ui

/**
 * 声音上传结果
 */
data class VoiceUploadResult(val success: Boolean = false,
                             val error: String?, val data: Any? = null)
