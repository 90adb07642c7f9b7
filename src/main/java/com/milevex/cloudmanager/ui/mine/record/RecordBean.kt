/*
 * Pairs a date string with the JSON object recorded for it.
 */
package com.milevex.cloudmanager.ui.mine.record

import com.alibaba.fastjson.JSONObject

data class RecordBean(
    val date: String,
    val json: JSONObject
)
