package com.android.origin.framework.network.exception

/**
 * Error codes of the network layer itself; the backend's own codes are passed on as they are.
 */
object Error {
    const val RESULT_NULL = 1000
    const val NETWORK = 1001
    const val HTTP = 1002
    const val PARSE = 1003
    const val UNKNOWN = 1004
}
