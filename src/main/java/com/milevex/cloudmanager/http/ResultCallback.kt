package com.milevex.cloudmanager.http

import okhttp3.Request

/**
 * Result of an OkHttpManager.postAsync call, delivered on the main thread. The Boolean tells
 * whether the callback dealt with the outcome.
 */
interface ResultCallback<T> {
    fun onError(request: Request, exception: Exception): Boolean

    fun onResponse(response: T): Boolean
}
