/*
 * Adds fixed content-type, charset and user-agent headers to each outgoing OkHttp request, plus
 * the current session value sent twice, once as a token header and once as a Cookie header, then
 * passes the request down the chain.
 */
package com.milevex.cloudmanager.interceptor

import com.milevex.cloudmanager.user.Constant
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class HeaderInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val requestBuilder = originalRequest.newBuilder()
            .addHeader("Content-Type", "x-www-form-urlencoded")
            .addHeader("Accept-Charset", "utf-8")
            .addHeader("User-Agent", "Android APP")
        // The session is read on every request, so a new value in Constant.requestSession applies
        // from the next call.
        requestBuilder.addHeader("token", Constant.requestSession)
            .build()
        requestBuilder.addHeader("Cookie", Constant.requestSession)
            .build()
        return chain.proceed(requestBuilder.build())
    }
}
