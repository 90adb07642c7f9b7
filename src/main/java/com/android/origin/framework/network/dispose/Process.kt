/*
 * Runs a suspending network call in the background and delivers its outcome through a
 * MutableLiveData<Result> to UI callbacks. request wraps the call in a RequestManager and the
 * LiveData in a ResponseManager, then launches execute on the IO dispatcher. execute reports
 * loading and then routes the reply to success, error or timeout. response observes the same
 * LiveData and maps each status string to one optional callback. transition turns a raw JSON
 * string into a Response.
 */
package com.android.origin.framework.network.dispose

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.android.origin.framework.network.getJSONFields
import com.android.origin.framework.network.dispose.extend.RequestManager
import com.android.origin.framework.network.dispose.extend.ResponseManager
import com.android.origin.framework.network.dispose.pack.Response
import com.android.origin.framework.network.dispose.pack.Result
import com.android.origin.framework.network.exception.Error
import com.android.origin.framework.network.exception.NetWorkException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

fun request(data : MutableLiveData<Result>, request : suspend () -> Response ) {
    val requestManager = RequestManager(request)
    val responseManager = ResponseManager(data)

    // GlobalScope ties the request to no lifecycle, so it keeps running after the owner is
    // destroyed; only the observing side is lifecycle-bound.
    GlobalScope.launch(Dispatchers.IO) {
        execute(requestManager, responseManager)
    }
}

private suspend fun execute(requestManager : RequestManager, responseManager : ResponseManager) {
    // Loading is reported before the request starts, so observers see it ahead of any result.
    responseManager.onLoading()
    requestManager.request(doResponse = {
        if (it.isSuccess()) {
            responseManager.onSuccess(it.data.toString(), it.message)
        } else {
            // A reply that is not a success becomes a NetWorkException carrying the server's
            // errcode and message.
            val exception = NetWorkException(it.errcode, it.message.toString())
            responseManager.onError(exception)
        }
    }, onError = {
        it.printStackTrace()
        if (it is TimeoutCancellationException) {
            responseManager.onTimeOut()
        } else {
            responseManager.onError(NetWorkException.transitionException(it))
        }
    })
}

fun MutableLiveData<Result>.response (lifecycleOwner: LifecycleOwner,
        loading: (() -> Unit)? = null,
        timeOut: (() -> Unit)? = null,
        error: ((NetWorkException) -> Unit)? = null,
        data: ((String, String?) -> Unit)? = null,
) {
    val responseObserver = Observer<Result> {
        if (null != it) {
            // Statuses other than the four listed are ignored.
            when (it.status) {
                "Loading" -> {
                    loading?.invoke()
                }
                "TimeOut" -> {
                    timeOut?.invoke()
                }
                "Failure" -> {
                    error?.invoke(it.exception)
                }
                "Success" -> {
                    data?.invoke(it.response, it.message)
                }
                else -> {
                }
            }
        } else {
            // A null Result is reported to error as RESULT_NULL.
            error?.invoke(NetWorkException(Error.RESULT_NULL, null))
        }
    }
    observe(lifecycleOwner, responseObserver)

    // Detach the result observer once the owner is destroyed
    val lifecycleEventObserver : LifecycleEventObserver = LifecycleEventObserver { _, event ->
        if (event === Lifecycle.Event.ON_DESTROY) {
            removeObserver(responseObserver)
        }
    }
    lifecycleOwner.lifecycle.addObserver(lifecycleEventObserver)
}

/**
 * The plain form of response: the LiveData first, callbacks named by event.
 */
fun response(
    data: MutableLiveData<Result>,
    lifecycleOwner: LifecycleOwner,
    startEvent: (() -> Unit)? = null,
    failureEvent: ((NetWorkException) -> Unit)? = null,
    successEvent: ((String, String?) -> Unit)? = null,
) = data.response(lifecycleOwner, startEvent, null, failureEvent, successEvent)

suspend fun transition(function: suspend () -> String): Response {
    val result = function.invoke()
    val response = Response()
    // toInt throws NumberFormatException when the errcode field is not integer text.
    response.errcode = getJSONFields(result, "errcode").toInt()
    response.message = getJSONFields(result, "message")
    response.data = getJSONFields(result, "data")
    return response
}
