package com.milevex.cloudmanager.http

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Plain form POSTs over one shared OkHttpClient: postAsync answers through a ResultCallback on the
 * main thread, post blocks and returns the response text. A non-2xx answer counts as a failure.
 */
object OkHttpManager {

    private val client: OkHttpClient by lazy { OkHttpClient() }

    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    private fun formBody(params: Map<String, String>): FormBody {
        val builder = FormBody.Builder()
        params.forEach { (key, value) -> builder.add(key, value) }
        return builder.build()
    }

    fun postAsync(url: String, params: Map<String, String>, callback: ResultCallback<Any>) {
        val request = Request.Builder().url(url).post(formBody(params)).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { callback.onError(call.request(), e) }
            }

            override fun onResponse(call: Call, response: Response) {
                val body = try {
                    response.use {
                        if (!it.isSuccessful) throw IOException("request failed, response code: ${it.code}")
                        it.body?.string() ?: ""
                    }
                } catch (e: IOException) {
                    mainHandler.post { callback.onError(call.request(), e) }
                    return
                }
                mainHandler.post { callback.onResponse(body) }
            }
        })
    }

    /**
     * Sends data as a form with the given headers and returns the body; throws IOException when
     * the request fails or the server answers with a non-2xx status.
     */
    @Throws(IOException::class)
    fun post(url: String, headers: Map<String, String>, data: Map<String, String>): String {
        val builder = Request.Builder().url(url).post(formBody(data))
        headers.forEach { (key, value) -> builder.header(key, value) }
        client.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("request failed, response code: ${response.code}")
            return response.body?.string() ?: ""
        }
    }
}
