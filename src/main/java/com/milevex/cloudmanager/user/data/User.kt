/*
 * Process-wide singleton for the logged-in user's session cookie, profile, login mode and
 * double-MD5 password. storeUserCookie copies the session into Constant and SPUtil. storeUserInfo
 * normalises the numeric fields and saves the user id, and it must run before getUserId, getPhone
 * or getPasswordMd5Md5 are read.
 */
package com.milevex.cloudmanager.user.data

import android.util.Log
import com.milevex.cloudmanager.initialize.applicationContext
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.LoginType
import com.milevex.cloudmanager.user.login.data.model.UserInfo
import com.milevex.cloudmanager.utils.SPUtil
import java.math.BigDecimal

/**
 * 存储已登录的用户信息
 */

object User {
    private var loggedInMode = LoginType.UsernameWithPassword.tag//使用用户名密码登录
    var user_name: String? = null
    var key: String? = null
    var fileId: String? = null
    var qrcode: String? = null
    var signature: String? = null
    var portrait: String? = null
    var userProject: String? = null
    /**
     * Reading this through the getters before storeUserInfo throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var passwordMd5Md5: String
    private lateinit var user: UserInfo
    private var requestSession: String? = null

    /**
     * 存储登录后的Cookie
     */
    fun storeUserCookie(cookies: ArrayList<String>) {
        // Each cookie overwrites the previous value, so only the last cookie's first "; " part is
        // kept, e.g. "SID=abc" from "SID=abc; Path=/". An empty list keeps the old value.
        for (cookie in cookies) {
            requestSession = cookie.split("; ").first()
        }
        Constant.requestSession = requestSession
        Log.e("TAG", "storeUserCookie: "+ applicationContext)
        SPUtil.put(applicationContext, "token", Constant.requestSession)
    }

    /**
     * 重置Cookie
     */
    fun clearUserCookie() {
        requestSession = null
    }

    /**
     * 获取Cookie
     */
    val getCookie: String?
        get() = requestSession

    /**
     * 存储登录后的User详细信息
     */
    fun storeUserInfo(user: UserInfo, loggedInMode: Int, passwordMd5Md5: String) {

//        将科学计数法形式的手机号和id转为普通形式
        val originalValue = BigDecimal(user.phone)

        // For example, phone "1.3812345678E10" becomes "13812345678" and user_id "1000.0" becomes
        // "1000". Failures here are swallowed and the user is still stored. The BigDecimal above
        // is outside this guard.
        try {
            val convertedValue = originalValue.toPlainString()
            user.phone=convertedValue
            user.user_id=Math.round(user.user_id.toDouble()).toString()
            Log.e("TAG", "storeUserCookie: "+ applicationContext)
            SPUtil.put(applicationContext, "user_id", user.user_id)
        } catch (e: Exception) {
        }

        this.user = user
        this.loggedInMode = loggedInMode
        this.passwordMd5Md5=passwordMd5Md5
    }

    val getUserId: String
        get() = user.user_id

    fun getPhone():String{
        return user.phone
    }

    val getPasswordMd5Md5: String
        get() = passwordMd5Md5
}
