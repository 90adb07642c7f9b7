/*
 * Wraps ApiService calls in a view model: each method picks a LiveData target, builds the request
 * and hands a transition-wrapped call to request. Callers that pass no LiveData share baseData, so
 * their results arrive on one stream.
 */
package com.android.origin.framework.network.collection

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.android.origin.data.kInject.core.qualifier.StringQualifier
import com.android.origin.data.kInject.core.register.GlobalRegister
import com.android.origin.framework.network.dispose.pack.Result
import com.android.origin.framework.network.dispose.request
import com.android.origin.framework.network.dispose.transition
import java.util.HashMap
import kotlin.LazyThreadSafetyMode

class RequestCollection(application: Application) : AndroidViewModel(application) {

    // Resolved from the global register, keyed by the interface's class name
    private val apiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // The cast throws if the entry found under that key is not an ApiService.
        GlobalRegister.instant.getEntry(
            StringQualifier().apply { keyName = ApiService::class.java.name }
        ) as ApiService
    }

    val baseData = MutableLiveData<Result>()

    fun getData(url: String, path: String = "", liveData: MutableLiveData<Result>? = null) {
        request(liveData ?: baseData) {
            // url and path are joined as they are, with no slash added, so url "api/" and path
            // "users" give "api/users".
            transition { apiService.getData("$url$path") }
        }
    }

    fun postData(
        url: String,
        bodyMap: HashMap<String, String> = HashMap(),
        liveData: MutableLiveData<Result>? = null
    ) {
        request(liveData ?: baseData) {
            transition { apiService.postData(url, bodyMap) }
        }
    }
}
