/*
 * Sends the phone number and its origin as a POST to the "noto" path, then turns the reply into an
 * HttpResult passed to the caller's callback. A parsed body is judged by validateResult. If
 * nothing parsed, the callback gets a Failure carrying the error's message or a fixed fallback
 * text.
 */
package com.milevex.cloudmanager.user.securitycode.data

import com.github.kittinunf.fuel.httpPost
import com.milevex.cloudmanager.common.DLog
import com.milevex.cloudmanager.http.HttpResponse
import com.milevex.cloudmanager.http.HttpResult
import com.milevex.cloudmanager.http.data.setUpPostFuelManager
import com.milevex.cloudmanager.http.data.validateResult

class MessageCodeDataSource {
    fun getCode(phone: String, from: String, httpRes: (HttpResult<String>) -> Unit) {
        setUpPostFuelManager()
        val request = "noto".httpPost(
                listOf<Pair<String, Any?>>(Pair("phone", phone),
                        Pair("from", from))
        ).responseObject(HttpResponse.Deserializer()) { _, _, result ->
            DLog.log(result.component1().toString())
            result.component1()?.let {
                validateResult(it, result.component2()).let {
                    if (it.success) {
                        // A null server message becomes an empty string, for both Success and
                        // Failure.
                        httpRes.invoke(HttpResult.Success(it.message ?: ""))
                    } else {
                        httpRes.invoke(HttpResult.Failure(it.message ?: ""))
                    }
                    return@responseObject
                }
            } ?: httpRes.invoke(HttpResult.Failure(result.component2()?.message ?: "服务器异常，请重试"))

        }
        // This log runs once the request is issued; the response arrives later in the handler
        // above.
        DLog.log(request.url, request.headers, request.parameters)
    }
}
