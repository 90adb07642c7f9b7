/*
 * Sealed result holding either successful data or an Exception. Error uses Nothing, so it fits any
 * Result<T>.
 */
package com.milevex.cloudmanager.user.data

sealed class Result<out T : Any>{
    /**
     * 成功的返回信息
     */
    data class Success<out T : Any>(val data:T):Result<T>()

    /**
     * 失败的返回信息
     */
    data class Error(val exception:Exception):Result<Nothing>()

    override fun toString(): String {
        return when (this) {
            is Success<*> -> "Success[data=$data]"
            is Error -> "Error[exception=$exception]"
        }
    }
}
