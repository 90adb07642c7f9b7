package com.milevex.cloudmanager.user.datacenter.utils

import com.milevex.cloudmanager.common.DLog
import com.milevex.cloudmanager.http.OkHttpManager

/**
 * Passes values to a server as a form POST.
 */
object HttpPassValue {

    /**
     * Posts params to url and returns the response text, or "" when the request fails. It blocks,
     * so it must not run on the main thread (there it fails and gives "").
     */
    @JvmStatic
    fun HttppostResponse(url: String, params: HashMap<String, String>): String {
        return try {
            OkHttpManager.post(url, emptyMap(), params)
        } catch (e: Exception) {
            DLog.log("HttppostResponse error: --->$e")
            ""
        }
    }
}
