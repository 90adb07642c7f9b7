package com.android.origin.framework.pay.vxpay

import android.app.Activity
import com.android.origin.framework.pay.Pay
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat payment through the OpenSDK. The outcome comes back to WXPayEntryActivity, which hands
 * it to the result check: true when WeChat reports success, false otherwise. Whether the order is
 * paid is the server's to say; the result check only tells the caller what to ask it.
 */
class VxPay private constructor() {

    /**
     * The appId the WeChat API is created with: the one set in Pay, until execute sends an order
     * signed for another appId. WXPayEntryActivity reads it to handle the answer with the same id.
     */
    var appId: String = Pay.create().vxAppId

    private var resultCheck: ((Boolean) -> Unit)? = null

    fun setResultCheck(resultCheck: (Boolean) -> Unit) {
        this.resultCheck = resultCheck
    }

    fun getResultCheck(): ((Boolean) -> Unit)? = resultCheck

    /**
     * Hands the signed order to the WeChat app. When it cannot be handed over (WeChat missing or
     * too old), the result check gets false at once, as no answer will ever come.
     */
    fun execute(activity: Activity, req: PayReq) {
        if (!req.appId.isNullOrEmpty()) {
            appId = req.appId
        }
        val api = WXAPIFactory.createWXAPI(activity, appId, false)
        api.registerApp(appId)
        if (!api.sendReq(req)) {
            resultCheck?.invoke(false)
        }
    }

    companion object {
        private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { VxPay() }

        fun create(): VxPay = instance
    }
}
