package com.android.origin.framework.pay.alipay

import android.app.Activity
import com.alipay.sdk.app.PayTask

/**
 * Alipay payment through the Alipay SDK. The SDK call blocks, so it runs on its own thread; the
 * outcome comes back on the UI thread. Whether the order is paid is the server's to say: any
 * answer that may mean paid asks for the order status, every other answer cancels the order.
 */
class AliPay private constructor() {

    /**
     * orderStr is the signed order string from the server. onCancel runs when Alipay reports the
     * payment failed or was cancelled; onQuery when it reports success, processing or an unknown
     * outcome (resultStatus 9000, 8000 or 6004).
     */
    fun execute(activity: Activity, orderStr: String, onCancel: () -> Unit, onQuery: () -> Unit) {
        Thread {
            val result = PayTask(activity).payV2(orderStr, true)
            val status = result?.get("resultStatus")
            activity.runOnUiThread {
                if (status in MAYBE_PAID) onQuery() else onCancel()
            }
        }.start()
    }

    companion object {
        private val MAYBE_PAID = setOf("9000", "8000", "6004")

        private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AliPay() }

        fun create(): AliPay = instance
    }
}
