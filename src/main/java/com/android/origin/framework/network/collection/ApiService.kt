/*
 * Retrofit endpoints that take the whole request URL on each call and return the response body as
 * a String.
 */
package com.android.origin.framework.network.collection

import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url
import java.util.HashMap

interface ApiService {

    /**
     * Each map entry is sent as one form-encoded field in the POST body.
     */
    @FormUrlEncoded
    @POST
    suspend fun postData(
        @Url url: String,
        @FieldMap body: HashMap<String, String>
    ): String

    @GET
    suspend fun getData(
        @Url url: String
    ): String
}
