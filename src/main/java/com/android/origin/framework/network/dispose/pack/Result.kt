package com.android.origin.framework.network.dispose.pack

import com.android.origin.framework.network.exception.NetWorkException

/**
 * What a request posts to its LiveData: status is "Loading", "TimeOut", "Failure" or "Success".
 */
class Result(
    val status: String,
    val response: String = "",
    val message: String? = null,
    val exception: NetWorkException = NetWorkException(0, null)
)
