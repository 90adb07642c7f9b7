@file:JvmName("JSONFields")

package com.android.origin.framework.network

import com.alibaba.fastjson.JSONArray

// The plain forms of the readers in JSONExtend.kt (the same JVM signatures, so another file).

fun getJSONFields(json: String, key: String): String = json.getJSONFields(key)

fun getJSONArrayItemFields(array: JSONArray, index: Int, key: String): String =
    array.getJSONArrayItemFields(index, key)
