package com.android.origin.framework.network.dispose.pack

/**
 * The backend's envelope {errcode, message, data}; data holds the text of the data field.
 */
class Response {
    var errcode: Int = -1
    var message: String? = null
    var data: String? = null

    fun isSuccess(): Boolean = errcode == 0
}
