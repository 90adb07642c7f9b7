/*
 * Models a request outcome as either a typed success value or an error string, and toString prints
 * whichever one is held.
 */
package com.milevex.cloudmanager.http

sealed class HttpResult<out T : Any> {
    data class Success<out T : Any>(val data: T) : HttpResult<T>()
    data class Failure(val error: String) : HttpResult<Nothing>()

    override fun toString(): String {
        return when (this) {
            is Success -> data.toString()
            is Failure -> error
        }
    }
}
