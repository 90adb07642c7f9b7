/*
 * Turns any failure of a request into one exception type carrying a code and a message: errors
 * that are already NetWorkException keep the backend's code, library failures get one of Error's
 * codes.
 */
package com.android.origin.framework.network.exception

import com.alibaba.fastjson.JSONException
import retrofit2.HttpException
import java.io.IOException

/**
 * A failed request: the backend's errcode and message, or one of Error's codes.
 */
class NetWorkException(val errcode: Int, message: String?) : Exception(message) {

    companion object {
        /**
         * A NetWorkException passes through unchanged, so converting twice keeps the first code;
         * anything unmatched falls to UNKNOWN with its own message.
         */
        fun transitionException(throwable: Throwable): NetWorkException = when (throwable) {
            is NetWorkException -> throwable
            is HttpException -> NetWorkException(Error.HTTP, "服务器错误(${throwable.code()})")
            is IOException -> NetWorkException(Error.NETWORK, "网络连接失败,请检查网络")
            is JSONException, is NumberFormatException -> NetWorkException(Error.PARSE, "数据解析错误")
            else -> NetWorkException(Error.UNKNOWN, throwable.message)
        }
    }
}
