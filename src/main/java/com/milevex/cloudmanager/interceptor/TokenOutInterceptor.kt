/*
 * Passes each request through unchanged and inspects the response on its way back. When the server
 * answers 419 on a response that has a body with a content type, it wipes the stored session both
 * in memory and in shared preferences, then opens the login screen. The response itself is still
 * returned to the caller.
 */
package com.milevex.cloudmanager.interceptor

import android.content.Intent
import com.google.gson.Gson
import com.milevex.cloudmanager.initialize.App
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.login.LoginActivity
import com.milevex.cloudmanager.utils.SPUtil
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/*
    http拦截器，登录状态失效(419)时清空token，自动返回登录页重新登录
* */
class TokenOutInterceptor : Interceptor {
    val gson by lazy { Gson() }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        val response = chain.proceed(request)
        // A 419 with no body or no declared content type is passed through with no logout.
        if (response.body != null && response.body!!.contentType() != null) {
            when (response.code) {
                419 -> {
                    Constant.requestSession = ""
                    SPUtil.put(App.application, "token", "")
                    val intent = Intent(App.application, LoginActivity::class.java)
                    // NEW_TASK is required because the start comes from the application context
                    // rather than an activity; CLEAR_TASK drops the back stack of the expired
                    // session.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    App.application.startActivity(intent)
                }
            }
        }
        return response
    }
}
