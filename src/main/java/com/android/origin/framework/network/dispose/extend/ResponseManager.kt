package com.android.origin.framework.network.dispose.extend

import androidx.lifecycle.MutableLiveData
import com.android.origin.framework.network.dispose.pack.Result
import com.android.origin.framework.network.exception.NetWorkException

/**
 * Posts each stage of a request to its LiveData (requests run off the main thread).
 */
class ResponseManager(private val data: MutableLiveData<Result>) {

    fun onLoading() = data.postValue(Result("Loading"))

    fun onSuccess(response: String, message: String?) =
        data.postValue(Result("Success", response, message))

    fun onError(exception: NetWorkException) =
        data.postValue(Result("Failure", message = exception.message, exception = exception))

    fun onTimeOut() = data.postValue(Result("TimeOut"))
}
