/*
 * Points the shared FuelManager.instance at the backend and turns a parsed response or a Fuel
 * error into an Http result. Each setUp function overwrites the singleton's base path, params and
 * headers, so the one called last governs every later request until another is called. The header
 * getters build a new map on each access, so cookie and session values are read when a setUp
 * function runs, not when a request is sent. validateResult maps the server errcode, or a
 * transport error, onto success, message and id.
 */
package com.milevex.cloudmanager.http.data

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.FuelManager
import com.milevex.cloudmanager.common.isOnline
import com.milevex.cloudmanager.http.HttpResponse
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.data.User

/**
 * success is true only for errcode "0". id holds resp.data on success, "" for any errcode failure,
 * and null when there is a transport error or no response.
 */
data class Http(val success: Boolean = false, val message: String? = null, val id: Any? = null)

/**
 * Fallback message from validateResult when neither a response nor an error was passed in.
 */
const val HTTP_SERVER_ERROR = "服务器异常，请重试"

/**
 * Both values are fixed once, when this file's properties are first initialised. The system
 * property backend.url (ending in "app/") points the app at another server; without it isOnline
 * picks one of the given hosts.
 */
val baseUrl = System.getProperty("backend.url").orEmpty().ifEmpty {
    if (isOnline) "https://api.shop-vendor.example/app/" else "https://test-api.shop-vendor.example/app/"
}
val bucket = if (isOnline) "nice2021" else "testnice"

private val content_type_urlencoded: Pair<String, String> =
    "Content-Type" to "application/x-www-form-urlencoded"

private val content_type_json: Pair<String, String> =
    "Content-Type" to "application/json"

private val content_type_form_data: Pair<String, String> =
    "Content-Type" to "multipart/form-data"

/**
 * Empty, so baseParams adds no parameters to any request.
 */
private val baseParameters: List<Pair<String, Any>> = listOf()

/**
 * Both branches send Constant.requestSession as both Cookie and token with a JSON content type.
 */
private val getBaseHeaders get() =
    if (User.getCookie == null)
        mapOf(content_type_json, "Cookie" to Constant.requestSession, "token" to Constant.requestSession)
    else
        mapOf(content_type_json, "Cookie" to Constant.requestSession, "token" to Constant.requestSession)

/**
 * A Cookie header is added only after the null check on User.getCookie. The !! depends on that
 * value still being non-null when it is read again.
 */
private val postBaseHeaders get() =
    if (User.getCookie == null)
        mapOf(content_type_urlencoded)
    else
        mapOf(content_type_urlencoded, "Cookie" to User.getCookie!!)

/**
 * Chosen by whether requestSession is non-empty, not by User.getCookie; an empty session sends
 * only the multipart content type.
 */
private val uploadBaseHeaders get() =
    if (Constant.requestSession.length > 0) mapOf(content_type_form_data, "Cookie" to Constant.requestSession, "token" to Constant.requestSession) else mapOf(
        content_type_form_data)

private val mobileFuelUploadBaseHeaders get() =
    if (User.getCookie == null)
        mapOf(content_type_urlencoded)
    else
        mapOf(content_type_urlencoded, "Cookie" to User.getCookie!!)

/**
 * Used before form-encoded posts. The header map is taken once here, so a later cookie change
 * needs another setUp call.
 */
fun setUpPostFuelManager() {
    FuelManager.instance.apply {
        basePath = baseUrl
        baseParams = baseParameters
        baseHeaders = postBaseHeaders
    }
}

fun setUpGetFuelManager() {
    FuelManager.instance.apply {
        basePath = baseUrl
        baseParams = baseParameters
        baseHeaders = getBaseHeaders
    }
}

fun setUpVoiceUploadFuelManager() {
    FuelManager.instance.apply {
        basePath = baseUrl
        baseParams = baseParameters
        baseHeaders = uploadBaseHeaders
    }
}

fun setUpMobileUploadFuelManager() {
    FuelManager.instance.apply {
        basePath = baseUrl
        baseParams = baseParameters
        baseHeaders = mobileFuelUploadBaseHeaders
    }
}

/**
 * A non-null error wins even when resp is also present, e.g. a timeout gives Http(false, its
 * localized message, null).
 */
fun validateResult(resp: HttpResponse?, error: FuelError?): Http {
    return when {
        error != null -> {
            Http(false, error.localizedMessage)
        }
        resp != null -> {
            // errcode is compared as a string. "419" and "3022" swap the server message for a
            // fixed re-login prompt, while the other failures keep resp.message.
            when (resp.errcode) {
                "0" -> Http(
                    true,
                    resp.message,
                    resp.data
                )
                "-1" -> Http(
                    false,
                    resp.message,
                    ""
                )
                // login expired
                "419" -> Http(
                    false,
                    "登录过期,请重新登录",
                    ""
                )
                "420" -> Http(
                    false,
                    resp.message,
                    ""
                )
                "3022" -> Http(
                    false,
                    "登录过期,请重新登录",
                    ""
                )
                else -> Http(
                    false,
                    resp.message,
                    ""
                )
            }
        }
        else -> {
            Http(false,
                HTTP_SERVER_ERROR
            )
        }
    }
}
