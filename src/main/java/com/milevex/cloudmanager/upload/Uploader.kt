/*
 * Uploads a recording to object storage, then registers it with the backend. prepare must run
 * first: it fetches credentials through TokenViewModel, and config builds the shared ossClient
 * from appContext, which must therefore be set beforehand. upload asks the backend for a directory
 * path and stores the file under that path plus its own name. Once the file is stored,
 * syncToServer posts the file's details to record/upload. The endpoint, host, bucket and client
 * are module-wide state that each config call overwrites.
 */
package com.milevex.cloudmanager.upload

import android.content.Context
import android.content.Intent
import com.alibaba.fastjson.JSONObject
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.OSSRequest
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.milevex.cloudmanager.common.DLog
import com.milevex.cloudmanager.http.data.baseUrl
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.login.LoginActivity
import com.milevex.cloudmanager.utils.getDuration
import com.milevex.cloudmanager.utils.requestPostMethod
import java.io.File
import java.util.HashMap

object Uploader {
    // The base URL's scheme: https for the given hosts, http for a backend setting on this machine.
    private val URL_SCHEME = baseUrl.substringBefore("://")
    private var URL_HOST = ""
    private var endpoint = ""
    private var bucketName = ""
    private lateinit var ossClient: OSSClient
    lateinit var appContext: Context

    fun prepare(abs: String, success: () -> Unit, failure: (String?) -> Unit) {
        TokenViewModel().getOSSInfo {
            if (it.success) {
                // A success that carries no credentials is still reported as a failure, with an
                // invalid-oss message.
                it.oss?.let { oss ->
                    config(oss)
                    success()
                } ?: failure("无效的 oss")
            } else {
                // A DNS lookup failure carries this text and is replaced by a check-your-network
                // message; any other message passes through unchanged.
                if (it.message!!.contains("No address associated with hostname")) {
                    failure("上传失败，请检查网络状况")
                } else {
                    failure(it.message)
                }
            }
        }
    }

    fun config(oss: OSSInfo) {
        val credentialProvider =
            OSSStsTokenCredentialProvider(
                oss.accessKeyId, oss.accessKeySecret, oss.securityToken
            )
        val config = ClientConfiguration()
        // Both timeouts are 20 s (20 * 1000 ms); at most two requests run at once, and a failed
        // request is retried up to five times.
        config.connectionTimeout = 20 * 1000
        config.socketTimeout = 20 * 1000
        config.maxConcurrentRequest = 2
        config.maxErrorRetry = 5
        URL_HOST = Constant.endpoint
        endpoint = URL_SCHEME + "://" + URL_HOST
        bucketName = Constant.bucket
        ossClient = OSSClient(appContext, endpoint, credentialProvider, config)
    }


    /**
     * 根据OSSInfo来上传
     */
    fun upload(
        context: Context,
        absPath: String,
        recordName: String,
        success: () -> Unit,
        failure: (String?) -> Unit
    ) {
        OSSLog.enableLog()
        // getObjectKey calls the server and returns its reply directly. When the server path comes
        // back empty, the key is just the file name.
        val fileName = getObjectKey(absPath, context)
        val put = PutObjectRequest(bucketName, fileName, absPath)
        // 设置上传过程回调
        put.crC64 = OSSRequest.CRC64Config.YES
        // cs is the number of bytes sent so far and ts the total; both are only logged.
        put.progressCallback = OSSProgressCallback { req, cs, ts ->
            DLog.log("req: " + req.uploadFilePath + ", cs: " + cs + ", ts: " + ts)
        }
        // waitUntilFinished at the end blocks the caller until the put request finishes.
        ossClient.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                // The backend record is created only after the object is stored, and its outcome
                // decides which callback the caller gets.
                syncToServer(context, absPath, recordName, fileName, success, failure)
            }

            override fun onFailure(
                request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?
            ) {
                // 请求异常
                OSSLog.logDebug("Upload failure")
                // The caller gets a null message; the exception details go only to the log.
                failure(null)
                clientException?.printStackTrace()
                if (serviceException != null) { // 服务异常
                    DLog.log("ErrorCode: " + serviceException.errorCode)
                    DLog.log("RequestId: " + serviceException.requestId)
                    DLog.log("HostId: " + serviceException.hostId)
                    DLog.log("RawMessage: " + serviceException.rawMessage)
                }
            }
        }).waitUntilFinished()
    }

    fun syncToServer(
        context: Context,
        absPath: String,
        recordName: String,
        objectKey: String,
        success: () -> Unit,
        error: (String?) -> Unit
    ) {
        // Any exception while reading the file, posting or parsing the reply becomes a generic
        // try-again-later message.
        try {
            val file = File(absPath)
            val time = getDuration(absPath)
            val size = file.length().toString()
            val ossPath = assembleOssUrl(absPath, objectKey)
            val map = HashMap<String, String>()
            // file_info and remark are sent as JSON text inside the form map; for name n, duration
            // d and a 1200-byte file, file_info reads
            // {"file_name":"n","oss_path":…,"time":"d","size":"1200"}.
            val fileInfo =
                "{\"file_name\":\"$recordName\",\"oss_path\":\"$ossPath\",\"time\":\"$time\",\"size\":\"$size\"}"
            val remark = "{\"record_name\":\"$recordName\",\"record_time\":\"$time\",\"record_size\":\"$size\",\"project_version\":\"2.2.0\"}"
            map["file_type"] = "3" //录音文件类型
            map["file_info"] = fileInfo
            map["remark"] = remark
            val requestResult = requestPostMethod(baseUrl + "record/upload", context, map)
            // An empty reply counts as an expired login: the activity stack is cleared, login
            // opens as a new task, and the caller gets the login-expired message.
            if (requestResult.isEmpty()) {
                val intent = Intent(context, LoginActivity::class.java)
                //跳转登录界面
                // 以下代码将会清空应用所有的Activity栈信息，使其重新作为一个全新的task来启动
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                context.startActivity(intent)

                error("登录过期,请重新登录")
                return
            }
            val json = JSONObject.parseObject(requestResult)
            val errCode = json.getInteger("errcode")
            val message = json.getString("message")

            // Only an errcode of exactly 0 counts as success; a missing or non-zero code reports
            // the server's message, which may be null.
            if (errCode == null || errCode != 0) {
                error(message)
            } else {
                success()
            }
        } catch (e: Exception) {
            error("上传服务器失败,请稍后再传")
        }
    }

    /**
     * 获取objectKey
     */
    private fun getObjectKey(absPath: String, context: Context): String {
        // Only the last path segment is kept, so /sdcard/rec/a.mp3 gives a.mp3, which is appended
        // to the server path with no separator added.
        val split = absPath.split("/")
        val key = split.last()

        // The path request is sent with no parameters.
        val params = HashMap<String, String>()
        return getFilePath(params, context) + key
    }

    /**
     * 返回上传到OSS后的文件URL
     */
    private fun assembleOssUrl(absPath: String, objectKey: String): String {
        return "https://${bucketName}.${URL_HOST}/${objectKey}"
    }

    /**
     * 返回服务器下发的文件路径（去掉不需要的字符）
     */
    private fun repid(data: String): String {
        // Strips brackets, the literal task_no, commas and spaces, so "[task_no, 12]" becomes
        // "12".
        return data.replace("[", "").replace("]", "").replace("task_no", "").replace(",", "")
            .replace(" ", "")
    }

    /**
     * 获取文件在服务器的路径
     */
    private fun getFilePath(params: HashMap<String, String>, context: Context): String {
        // Reads data.file_path from the reply; a failed request or an unparsable reply yields an
        // empty path.
        return try {
            JSONObject.parseObject(requestPostMethod(baseUrl + "record/getFilePath", context, params))
                .getJSONObject("data").getString("file_path")

        } catch (e: Exception) {
            ""
        }
    }

}
