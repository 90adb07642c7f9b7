/*
 * Logs in again with the stored phone and password and reports the result through optional
 * callbacks. The password is hashed with md5 twice. Stored cookies are cleared and the Fuel
 * manager is set up, then the list of fields is posted to "login". When errcode is "0", the
 * Set-Cookie headers are saved, and the user_info entry is turned into a UserInfo and stored
 * together with the hash.
 */
package com.milevex.cloudmanager.http

import com.github.kittinunf.fuel.httpPost
import com.milevex.cloudmanager.common.md5
import com.milevex.cloudmanager.http.data.setUpPostFuelManager
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.data.User
import com.milevex.cloudmanager.user.login.data.model.LoginResponse
import com.milevex.cloudmanager.user.login.data.model.UserInfo
import com.google.gson.Gson
import com.milevex.cloudmanager.http.data.Http

class ReLoginHelper {

    companion object {
        fun reLogin(success: (() -> Unit)?, failure: ((String) -> Unit)?) {
            val list = mutableListOf("tag" to "1")
            val user = Constant.user
            val password = Constant.password
            // The value sent and stored is md5(md5(password)), not the plain password.
            val md5pw = password.md5().md5()
            list.add("phone" to user.toString())
            list.add("password" to md5pw)
            User.clearUserCookie()
            setUpPostFuelManager()
            "login".httpPost(list)
                .responseObject(LoginResponse.Deserializer()) { _, resp, loginRst ->
                    val (response, error) = loginRst
                    // A missing body is reported with the error's message, or with a fixed retry
                    // text when there is no error message.
                    if (response == null) {
                        failure?.invoke(error?.message ?: "服务器异常，请重试")
                        return@responseObject
                    }
                    if (error != null) {
                        failure?.invoke(error.toString())
                    } else {
                        // Only errcode "0" counts as success; any other code hands the server
                        // message to failure.
                        val http: Http = if (response.errcode == "0") {
                            Http(true, response.message)
                        } else {
                            Http(false, response.message)
                        }
                        if (!http.success) {
                            failure?.invoke(http.message ?: "")
                            return@responseObject
                        }

                        //保存cookie
                        val cookies = resp["Set-Cookie"]
                        // Cookies are stored only when the header value is an ArrayList.
                        if (cookies is ArrayList<String>) {
                            User.storeUserCookie(cookies)
                        }
                        response.data?.let {
                            // A data map without user_info goes to failure before anything is
                            // stored or success is called.
                            if (!it.containsKey("user_info")) {
                                failure?.invoke("缺失 user_info 字段")
                                return@responseObject
                            }
                            // The map value is serialized back to JSON and parsed again to turn
                            // the generic structure into a UserInfo.
                            val userInfoJson = Gson().toJson(it["user_info"])
                            val userInfo = Gson().fromJson(userInfoJson, UserInfo::class.java)
                            User.storeUserInfo(userInfo, 1, md5pw)
                            success?.invoke()
                        }
                    }
                }
        }
    }

}
