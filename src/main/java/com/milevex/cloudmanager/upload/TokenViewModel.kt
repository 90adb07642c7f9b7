/*
 * Fetches upload credentials by posting to record/token and reports one TokenResult per branch
 * through the callback. A transport failure passes on the error's message, or a generic
 * server-error text when there is none. A reply rejected by validateResult passes its message on.
 * Otherwise the data field must be a non-empty map. Any other shape, an empty map included, is
 * reported as a missing oss_info field.
 */
package com.milevex.cloudmanager.upload

import androidx.lifecycle.ViewModel
import com.github.kittinunf.fuel.httpPost
import com.google.gson.Gson
import com.milevex.cloudmanager.http.HttpResponse
import com.milevex.cloudmanager.http.data.setUpGetFuelManager
import com.milevex.cloudmanager.http.data.validateResult

class TokenViewModel : ViewModel() {

    fun getOSSInfo(result: (TokenResult) -> Unit) {
        setUpGetFuelManager()
        "record/token".httpPost().responseObject(HttpResponse.Deserializer()) { _, _, infoRst ->
            val info = infoRst.component1()
            if (info == null) {
                val error = infoRst.component2()
                var msg =
                    if (error?.message == null) "服务器异常，请重试" else error.message!!
                result(TokenResult(false, null, msg))
            } else {
                val resp = validateResult(info, infoRst.component2())
                if (!resp.success) {
                    result(TokenResult(false, null, resp.message))
                } else {
                    val message = resp.message
                    val data = info.data
                    if (data is Map<*, *>) {
                        if (data.isEmpty()) {
                            result(TokenResult(false, null, "oss_info 字段缺失"))
                        } else {
                            // The JSON round trip turns the untyped map from the generic
                            // HttpResponse deserializer into the typed OSSInfo fields.
                            val oss = Gson().fromJson(Gson().toJson(data), OSSInfo::class.java)
                            result(TokenResult(true, oss, message))
                        }
                    } else {
                        result(TokenResult(false, null, "oss_info 字段缺失"))
                    }
                }
            }
        }
    }


}
