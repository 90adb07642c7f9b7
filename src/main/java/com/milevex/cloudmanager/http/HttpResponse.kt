/*
 * Models a server reply as an error code, a message and untyped data, and lets Fuel build one from
 * a response body by parsing its JSON with Gson.
 */
package com.milevex.cloudmanager.http

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

data class HttpResponse(
    val errcode: String = "",
    val message: String = "",
    val data: Any
) {
    class Deserializer : ResponseDeserializable<HttpResponse> {
        override fun deserialize(reader: Reader):
                HttpResponse {
            return Gson().fromJson(reader, HttpResponse::class.java)
        }
    }
}
