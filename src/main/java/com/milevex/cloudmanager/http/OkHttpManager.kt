/*
 * Builds request maps for usage logs, bug reports and token-authenticated form posts, and hands
 * them to OkHttpManager or HttpPassValue. The blocking post prefixes relative paths with
 * getBaseUrl(). It turns any thrown exception into a fixed error body, so callers always get a
 * string back. An empty token sends the user to LoginActivity.
 */
package com.milevex.cloudmanager.http

import android.content.Context
import android.content.Intent
import com.milevex.cloudmanager.common.DLog
import com.milevex.cloudmanager.http.data.getBaseUrl
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.datacenter.utils.HttpPassValue
import com.milevex.cloudmanager.user.login.LoginActivity
import okhttp3.Request

fun uploadLog(
    first_level_name: String,
    second_level_name: String,
    function_name: String,
    remark: String
) {

    val map = hashMapOf(
        "first_level_name" to first_level_name,
        "second_level_name" to second_level_name,
        "remark" to remark,
        "function_name" to function_name
    )

    // The callback ignores both outcomes, so a failed log upload never reaches the caller.
    OkHttpManager.postAsync(Constant.uploadLogUrl, map, object : ResultCallback<Any> {
        override fun onError(request: Request, exception: Exception): Boolean {
            return false
        }

        override fun onResponse(response: Any): Boolean {
            return true
        }
    })

}


fun sendBUG(
    createBugUrl:String,
    errorDescription:String,
    bugLevel: String,
    bugDetail: String,
    bugFile: String,
    bugFunction: String

) {
    val sendSendJson = hashMapOf("user" to "bug.reporter@mail.example",
        "Notification" to "云店长BUG提醒",
        "BugAbstract" to errorDescription,
        "BugLevel" to bugLevel,
        "BugInfo" to bugDetail,
        "BugFile" to bugFile,
        "BugPosition" to bugFunction)
    HttpPassValue.HttppostResponse(createBugUrl, sendSendJson)
}

fun HttpPostWithData(url: String, token: String, dataMap: Map<String, String>): String {
    var finalUrl = url
    // Any url starting with "https" is used as is; anything else is treated as a path, so
    // "record/list" becomes getBaseUrl() + "record/list".
    if (!url.startsWith("https")) {
        finalUrl = (getBaseUrl() + finalUrl)
    }

    // The same token is sent both as the token header and as the Cookie header.
    val mapHead = mutableMapOf(
        "Content-Type" to "application/x-www-form-urlencoded",
        "token" to token,
        "Cookie" to token
    )

    try {
        return OkHttpManager.post(finalUrl, mapHead, dataMap)
    } catch (e: Exception) {
        DLog.log("request error: --->$e")
        // On any exception this fixed body, with errcode 100 and empty data, is returned so
        // callers parse a reply instead of catching.
        return "{'errcode':100,'message':'','data':[]}"

    }
}

fun checkTokenToLogout(token: String, context: Context) {
    val intent = Intent(context, LoginActivity::class.java)
    // Only an empty token starts LoginActivity; any other value does nothing.
    if (token == "") {
        context.startActivity(intent)
    }
}
