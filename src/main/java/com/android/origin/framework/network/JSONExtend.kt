@file:JvmName("JSONExtend")

package com.android.origin.framework.network

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

/*
 * Null-safe readers of the backend's JSON: a missing or null field reads as "" (or the default),
 * a missing object or array as an empty one.
 */

fun String.getJSONFields(key: String): String = initializeToObject().getJSONFields(key)

fun JSONObject.getJSONFields(key: String, default: String = ""): String = getString(key) ?: default

fun JSONObject.getSecureJSONObject(key: String): JSONObject = getJSONObject(key) ?: JSONObject()

fun String.getSecureJSONObject(key: String): JSONObject = initializeToObject().getSecureJSONObject(key)

fun JSONObject.getSecureJSONArray(key: String): JSONArray = getJSONArray(key) ?: JSONArray()

fun JSONArray.getJSONArrayItemFields(index: Int, key: String): String =
    getJSONObject(index)?.getJSONFields(key) ?: ""

fun String.initializeToObject(): JSONObject = JSON.parseObject(this) ?: JSONObject()

fun String.initializeToArray(): JSONArray = JSON.parseArray(this) ?: JSONArray()
