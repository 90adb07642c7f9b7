/*
 * Models a login reply and lets Fuel build it from a response body by handing the body's reader to
 * Gson.
 */
package com.milevex.cloudmanager.user.login.data.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

data class LoginResponse(val errcode: String = "",
                         val message: String = "",
                         val data: Map<String, *>
                         ){
    class Deserializer : ResponseDeserializable<LoginResponse> {
        /**
         * Gson sets fields by reflection, so a key missing from the JSON can leave that field null
         * despite its Kotlin default.
         */
        override fun deserialize(reader: Reader): LoginResponse = Gson()
            .fromJson(reader, LoginResponse::class.java)
    }
}
