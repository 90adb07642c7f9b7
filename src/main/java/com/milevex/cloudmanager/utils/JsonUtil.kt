/*
 * Provides one shared, lazily built Gson instance and extension functions that convert lists and
 * strings to and from JSON.
 */
package com.milevex.cloudmanager.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import kotlin.LazyThreadSafetyMode

/**
 * Built once under a lock on first use; it writes null fields and leaves HTML characters
 * unescaped.
 */
val gson by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
    GsonBuilder()
        .registerTypeAdapter(JsonObject::class.java, JsonDeserializer<Any> { json, _, _ -> json!!.asJsonObject })
        .serializeNulls()                         //序列化null
        .disableHtmlEscaping()
        .create()
}

inline fun <reified T : Any> List<T>.listToJson(): String {
    // The reified TypeToken keeps T, so Gson sees the full generic list type and not a raw list.
    val listType = object : TypeToken<ArrayList<T>>() {}.type
    return gson.toJson(this, listType)
}

inline fun <reified T> String.jsonToArray(): ArrayList<T> {
    val listType = object : TypeToken<ArrayList<T>>() {}.type
    return gson.fromJson(this, listType)
}

inline fun <reified T> String.toBean(): T {
    // A fresh default Gson is used here, so the shared instance's settings do not apply.
    val gson = Gson()
    return gson.fromJson(this, T::class.java)
}
