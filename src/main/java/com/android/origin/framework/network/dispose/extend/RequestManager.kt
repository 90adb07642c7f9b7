package com.android.origin.framework.network.dispose.extend

import com.android.origin.framework.network.control.Config
import com.android.origin.framework.network.dispose.pack.Response
import kotlinx.coroutines.withTimeout

/**
 * Runs one request; it is cancelled with a TimeoutCancellationException once the client's
 * connect, read and write timeouts have all passed.
 */
class RequestManager(private val request: suspend () -> Response) {

    suspend fun request(doResponse: (Response) -> Unit, onError: (Throwable) -> Unit) {
        val config = Config.create()
        val limit = (config.connectTimeOut + config.readTimeOut + config.writeTimeOut) * 1000
        try {
            doResponse(withTimeout(limit) { request() })
        } catch (e: Throwable) {
            onError(e)
        }
    }
}
