/*
 * Uploads a recorded voice file as multipart form data and publishes the outcome as a
 * VoiceUploadResult through LiveData. Observers read uploadResult, while only this view model
 * writes the private mutable copy.
 */
package com.milevex.cloudmanager.user.voice.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.httpUpload
import com.milevex.cloudmanager.http.HttpResponse
import com.milevex.cloudmanager.http.data.setUpVoiceUploadFuelManager
import com.milevex.cloudmanager.http.data.validateResult
import java.io.File

/**
 * 语音view model层
 */
class VoiceViewModel : ViewModel() {
    private val _uploadResult = MutableLiveData<VoiceUploadResult>()
    val uploadResult: LiveData<VoiceUploadResult> = _uploadResult

    /**
     * 上传录音文件
     * @param voiceName 录音文件路径
     * @param uploadTime 生成时间
     * @param vid 上传的id
     */
    fun uploadVoice(voiceName: String, uploadTime: String, vid: String) {
        // Runs on every upload, before the request is built.
        setUpVoiceUploadFuelManager()
        val file = File(voiceName)
        "vocalsave".httpUpload(listOf("generate_time" to uploadTime, "id" to vid))
            .add { FileDataPart(file, name = "file") }
            .responseObject(HttpResponse.Deserializer()) { _, _, result ->
                val (data, error) = result
                // With no parsed body, the failure carries the request error message, or a fixed
                // fallback text when there is none.
                if (data == null) {
                    _uploadResult.postValue(VoiceUploadResult(false, error?.message ?: "服务器异常，请重试"))
                } else {
                    // postValue lets this callback publish from any thread, and the returned id
                    // becomes the result data.
                    val http = validateResult(data, error)
                    _uploadResult.postValue(VoiceUploadResult(http.success, http.message, http.id))
                }
            }
    }
}
