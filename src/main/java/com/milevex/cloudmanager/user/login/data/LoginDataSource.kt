/*
 * Posts the login form with Fuel and reports a UserInfo or an error message through the callback.
 * The parameters depend on the tag: username logins send the doubly hashed password, and other
 * tags send the raw value as a verification code. A reply whose errcode is '0' counts as success.
 * In that case cookies and user details are stored through User before Success is delivered.
 */
package com.milevex.cloudmanager.user.login.data

import com.github.kittinunf.fuel.httpPost
import com.milevex.cloudmanager.common.md5
import com.milevex.cloudmanager.http.HttpResult
import com.milevex.cloudmanager.http.data.Http
import com.milevex.cloudmanager.http.data.setUpPostFuelManager
import com.milevex.cloudmanager.user.LoginType
import com.milevex.cloudmanager.user.data.User
import com.milevex.cloudmanager.user.login.data.model.LoginResponse
import com.milevex.cloudmanager.user.login.data.model.UserInfo

class LoginDataSource {

    fun login(tag: Int, username: String, password: String, httpRes: (HttpResult<UserInfo>) -> Unit) {
        val params: MutableList<Pair<String, String>> = mutableListOf(Pair("tag", tag.toString()))

        // Computed for every tag and stored with the user info later, even when the request sends
        // the raw value as a code.
        val realPassword = password.md5().md5()

        if (tag == LoginType.UsernameWithPassword.tag) {
            params.add(Pair("phone", username))
            params.add(Pair("password", realPassword))
        } else {
            params.add(Pair("phone", username))
            params.add(Pair("verify", password))
        }

        setUpPostFuelManager()
        "login".httpPost(params).responseObject(LoginResponse.Deserializer()) { _, resp, loginRst ->
            val (loginRes, error) = loginRst
            // No parsed body means the request or deserialization failed, so the error's message,
            // or a fixed fallback text, is reported.
            if (loginRes == null) {
                httpRes(HttpResult.Failure(error?.message ?: "服务器异常，请重试"))
                return@responseObject
            }
            loginRes.let {
                if (error != null) {
                    httpRes(HttpResult.Failure(error.toString()))
                    return@let
                }
                val http: Http =
                        if ("0" == it.errcode) {
                            Http(success = true, message = it.message)
                        } else {
                            Http(success = false, message = it.message)
                        }

                 if (!http.success) {
                     httpRes(HttpResult.Failure(http.message ?: ""))
                 } else {
                     (resp.get("Set-Cookie") as? ArrayList<String>)?.let { cookies ->
                         User.storeUserCookie(cookies)
                     }

                     val data = loginRes.data
                     data?.let {
                         // The JSON number arrives as a Double, so an id of 42 becomes the string
                         // '42.0'. The !! casts need user_id, phone and either name or code to be
                         // present.
                         val uId = data["user_id"]!! as Double
                         val uName = if (data["name"] == null) data["code"]!! as String else data["name"]!! as String
                         val uPhone = data["phone"]!! as String
                         val info = UserInfo(uId.toString(), uPhone, uName)
                         User.storeUserInfo(info, tag, realPassword)
                         httpRes(HttpResult.Success(info))
                     }
                 }
            }
        }
    }
}
