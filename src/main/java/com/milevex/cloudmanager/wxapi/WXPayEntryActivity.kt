/*
 * Receives WeChat Pay results. The SDK's intent arrives in onCreate or onNewIntent and is passed
 * to handleIntent with this activity as the handler. onResp then forwards success or failure to
 * the callback held by VxPay. The latest instance is kept in a static field so finishActivity can
 * close it.
 */
package com.milevex.cloudmanager.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.android.origin.framework.pay.vxpay.VxPay
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    companion object {
        /**
         * Only onCreate sets this field, and nothing shown clears it.
         */
        private var activity: Activity? = null
        fun finishActivity() {
            if (activity != null) {
                activity?.finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        activity = this
        super.onCreate(savedInstanceState)
        val api = WXAPIFactory.createWXAPI(this, VxPay.create().appId, false)
        try {
            // Any exception during dispatch is printed and swallowed.
            api.handleIntent(intent, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(p0: BaseResp?) {
        // Only pay responses are handled; null and other types are ignored, and the activity isn't
        // finished here.
        if (p0 != null && p0.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            println("ckycky" + p0.errStr)
            // A zero errCode reports true; any other code reports false.
            if (p0.errCode == 0) {
                VxPay.create().getResultCheck()?.let {
                    it.invoke(true)
                }
            } else {
                VxPay.create().getResultCheck()?.let {
                    it.invoke(false)
                }
            }
        }
    }
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent returns this one before it is dispatched again.
        setIntent(intent)
        WXAPIFactory.createWXAPI(this, VxPay.create().appId, false).handleIntent(intent, this)
    }
}
