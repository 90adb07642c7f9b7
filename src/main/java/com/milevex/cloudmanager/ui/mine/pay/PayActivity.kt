/*
 * Shows a purchase screen for one of two product kinds chosen by the bundle's type, lists products
 * fetched from pay/list and takes the user through an Alipay or WeChat payment. init picks the
 * list layout and requests products; observerUI fills the shared dataList and refreshes the
 * adapters. A pay button click posts pay/and/ordernum into payLiveData, and its success starts the
 * chosen payment SDK, whose outcome posts either pay/orderStatus into stateLiveData or
 * pay/orderCancel into cancelLiveData. Those two observers close the loading window and show the
 * finish window. type must be set from the bundle before init runs, since init and the click
 * handler branch on it.
 */
package com.milevex.cloudmanager.ui.mine.pay

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.android.origin.framework.network.getJSONFields
import com.android.origin.framework.network.getSecureJSONObject
import com.android.origin.framework.network.initializeToArray
import com.android.origin.framework.network.dispose.response
import com.android.origin.framework.network.dispose.pack.Result
import com.android.origin.framework.pay.alipay.AliPay
import com.android.origin.framework.pay.vxpay.VxPay
import com.google.android.material.button.MaterialButton
import com.tencent.mm.opensdk.modelpay.PayReq
import com.milevex.cloudmanager.Constant
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseActivity
import com.milevex.cloudmanager.utils.toast
import com.milevex.cloudmanager.utils.ui.popupwindow.PopupWindowCollection
import com.milevex.cloudmanager.utils.ui.popupwindow.loadingWindow
import com.milevex.cloudmanager.wxapi.WXPayEntryActivity

class PayActivity : BaseActivity() {

    var type: Long = 0 //11:充值卡 12：录音分析包
    private val aliPay: AliPay by lazy {
        AliPay.create()
    }
    private val vxPay: VxPay by lazy {
        VxPay.create()
    }
    /**
     * One backing list, passed as the same instance to all three adapter constructors; it is
     * cleared and refilled on every successful product list response.
     */
    private val dataList = arrayListOf<JSONObject>()
    internal val cardPayAdapter: CardPayAdapter by lazy {
        CardPayAdapter(this, dataList)
    }
    private val packedPayAdapter: PackedPayAdapter by lazy {
        PackedPayAdapter(this, dataList).apply {
            // The index reported by this listener is passed straight to
            // packedPayItemAdapter.setPosition; it is attached only once, when this adapter is
            // first created lazily.
            checkChangeListener = {
                packedPayItemAdapter.setPosition(it)
            }
        }
    }
    internal val packedPayItemAdapter: PackedPayItemAdapter by lazy {
        PackedPayItemAdapter(this, dataList, 0)
    }
    /**
     * payLiveData carries the order creation response, stateLiveData the order status check and
     * cancelLiveData the order cancel result; each is observed once in observerUI.
     */
    internal val payLiveData: MutableLiveData<Result> by lazy {
        MutableLiveData<Result>()
    }
    internal val stateLiveData: MutableLiveData<Result> by lazy {
        MutableLiveData<Result>()
    }
    internal val cancelLiveData: MutableLiveData<Result> by lazy {
        MutableLiveData<Result>()
    }

    override fun getViewId(): Int = R.layout.activity_pay
    override fun onBundle(bundle: Bundle) {
        // Defaults to 0 when absent, in which case init requests nothing and the pay button posts
        // no order.
        type = bundle.getLong("type", 0)
        // The "info" entry is required: a missing value throws NullPointerException here through
        // !!, before the WebView is touched.
        val string = bundle.getString("info")!!
        Log.e("TAG", "onBundle: " + string)
        findViewById<WebView>(R.id.webView).apply {
            settings.apply {
                domStorageEnabled = true
                javaScriptEnabled = true
            }
            webViewClient = ArticleWebViewClient()
            // The same "info" value is read again with !!. JavaScript is enabled above so that the
            // image-resizing javascript: URL in ArticleWebViewClient can run.
            loadDataWithBaseURL(
                null, bundle.getString("info")!!,
                "text/html", "utf-8", null
            )
        }
    }

    private class ArticleWebViewClient : WebViewClient() {
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Runs after each page load and sets every img element to 100% max width with auto
            // height, so wide images shrink to the WebView width and keep their aspect ratio.
            val js =
                "javascript:(function(){var objs = document.getElementsByTagName('img'); for(var i=0;i<objs.length;i++) {var img = objs[i];  img.style.maxWidth = '100%'; img.style.height = 'auto'; }})()"
            view.loadUrl(js)

        }
    }

    override fun observerUI() {
        // Product list response: rebuilds dataList from the returned array and refreshes only the
        // adapters that belong to the current type.
        response(viewModel.baseData,
            this,
            successEvent = { array, msg ->
                dataList.clear()
                for (i in 0 until array.initializeToArray().size) {
                    // initializeToArray() is called again for the loop bound and on every pass; an
                    // array of 3 entries adds indexes 0, 1 and 2 in that order.
                    dataList.add(array.initializeToArray().getJSONObject(i))
                }
                if (type == 11L) {
                    cardPayAdapter.notifyState()
                } else {
                    packedPayAdapter.notifyState()
                    packedPayItemAdapter.notifyState()
                }
            })
        // Order creation response: the returned pay_type field picks the SDK; a value other than
        // "aliyun" or "wechat" matches no branch and nothing happens.
        response(payLiveData,
            this,
            failureEvent = {
                toast(this, "创建订单失败,${it.message}")
            },
            successEvent = { array, msg ->
                Log.e("TAG", "observerUI: " + array)
                when (array.getJSONFields("pay_type")) {
                    "aliyun" -> {
                        // Passes order_str to Alipay with two callbacks: the first posts
                        // pay/orderCancel into cancelLiveData, the second posts pay/orderStatus
                        // into stateLiveData. Both send out_trade_no under the key order_trace_no.
                        aliPay.execute(
                            this,
                            array.getJSONFields("order_str"),
                            {
                                viewModel.postData(
                                    "pay/orderCancel", hashMapOf(
                                        "order_trace_no" to array.getJSONFields("out_trade_no"),
                                        "remark" to Constant.remark
                                    ), cancelLiveData
                                )
                            },
                            {
                                viewModel.postData(
                                    "pay/orderStatus", hashMapOf(
                                        "order_trace_no" to array.getJSONFields("out_trade_no"),
                                        "remark" to Constant.remark
                                    ), stateLiveData
                                )
                            }
                        )
                    }
                    "wechat" -> {
                        // For WeChat, order_str is read as a nested JSON object, not a string; its
                        // fields are copied one by one into a PayReq below.
                        val jsonObject = array.getSecureJSONObject("order_str")
                        vxPay.apply {
                            // The result check is set again before each execute on the one lazily
                            // created VxPay: true posts the status check into stateLiveData, false
                            // posts the cancel into cancelLiveData, both keyed by out_trade_no.
                            setResultCheck {
                                if (it) {
                                    viewModel.postData(
                                        "pay/orderStatus", hashMapOf(
                                            "order_trace_no" to array.getJSONFields("out_trade_no"),
                                            "remark" to Constant.remark
                                        ), stateLiveData
                                    )
                                } else {
                                    viewModel.postData(
                                        "pay/orderCancel", hashMapOf(
                                            "order_trace_no" to array.getJSONFields("out_trade_no"),
                                            "remark" to Constant.remark
                                        ), cancelLiveData
                                    )
                                }
                            }
                        }
                        // Each lowercase key of order_str (appid, partnerid, prepayid, package,
                        // noncestr, timestamp, sign) is mapped onto the matching camel-case PayReq
                        // property.
                        val sendPayReq = PayReq().apply {
                            appId = jsonObject.getJSONFields("appid")
                            partnerId = jsonObject.getJSONFields("partnerid")
                            prepayId = jsonObject.getJSONFields("prepayid")
                            packageValue = jsonObject.getJSONFields("package")
                            nonceStr = jsonObject.getJSONFields("noncestr")
                            timeStamp = jsonObject.getJSONFields("timestamp")
                            sign = jsonObject.getJSONFields("sign")
                        }
                        vxPay.execute(this, sendPayReq)
                    }
                }
            }
        )
        //支付状态
        response(stateLiveData,
            this,
            startEvent = {
                loadingWindow().showLoadingExt(this, findViewById(R.id.toolbar))
            },
            failureEvent = {
                loadingWindow().dismissLoadingExt()
                WXPayEntryActivity.finishActivity()
                loadingWindow().showFinishExt(this, findViewById(R.id.toolbar), false)
                toast(this, it.message.toString())
            },
            successEvent = { array, msg ->
                loadingWindow().dismissLoadingExt()
                if (array.getSecureJSONObject("order_status").getJSONFields("id") == "5") {
                    // Only an order_status id of "5" sets RESULT_OK and shows the finish window
                    // with true; any other id only shows the status name as a toast. In both cases
                    // WXPayEntryActivity.finishActivity() follows.
                    setResult(Activity.RESULT_OK)
                    loadingWindow().showFinishExt(this, findViewById(R.id.toolbar), true)
                } else {
                    toast(this, array.getSecureJSONObject("order_status").getJSONFields("name"))
                }
                WXPayEntryActivity.finishActivity()
            }
        )
        //取消支付
        response(cancelLiveData,
            this,
            startEvent = {
                loadingWindow().showLoadingExt(this, findViewById(R.id.toolbar))
            },
            failureEvent = {
                loadingWindow().dismissLoadingExt()
                WXPayEntryActivity.finishActivity()
                loadingWindow().showFinishExt(this, findViewById(R.id.toolbar), false)
                toast(this, it.message.toString())
            },
            successEvent = { array, msg ->
                loadingWindow().dismissLoadingExt()
                WXPayEntryActivity.finishActivity()
                loadingWindow().showFinishExt(this, findViewById(R.id.toolbar), false)
            })
    }

    override fun onRestart() {
        super.onRestart()
        // Runs each time the activity returns from the stopped state, for example after coming
        // back from a payment app; it is the same call made after each status or cancel result.
        WXPayEntryActivity.finishActivity()
    }

    override fun init(savedInstanceState: Bundle?) {
        // Branches on the type read from the bundle: 11 shows a vertical card list, 12 two
        // horizontal lists, and any other value sets up no list and requests no products.
        when (type) {
            11L -> {
                findViewById<AppCompatTextView>(R.id.toolbarTitle).text = "充值卡商城"
                findViewById<RecyclerView>(R.id.payRecyclerView).apply {
                    layoutManager = LinearLayoutManager(this@PayActivity)
                    adapter = cardPayAdapter
                }
                // good_type follows the branch: "1" here for type 11 and "2" below for type 12;
                // device_type is "3" in both.
                viewModel.postData(
                    "pay/list",
                    hashMapOf(
                        "device_type" to "3",
                        "good_type" to "1"
                    )
                )
            }
            12L -> {
                findViewById<AppCompatTextView>(R.id.toolbarTitle).text = "录音分析包"
                findViewById<RecyclerView>(R.id.horizontalRecyclerView).apply {
                    layoutManager = LinearLayoutManager(
                        this@PayActivity,
                        LinearLayoutManager.HORIZONTAL,
                        false
                    )
                    adapter = packedPayAdapter
                }
                // The second horizontal list shows the same dataList through packedPayItemAdapter,
                // whose position is driven by the upper list's checkChangeListener.
                findViewById<RecyclerView>(R.id.horizontalItemRecyclerView).apply {
                    layoutManager = LinearLayoutManager(
                        this@PayActivity,
                        LinearLayoutManager.HORIZONTAL,
                        false
                    )
                    adapter = packedPayItemAdapter
                }
                viewModel.postData(
                    "pay/list",
                    hashMapOf(
                        "device_type" to "3",
                        "good_type" to "2"
                    )
                )
            }
        }
    }

    override fun initListener() {
        // Opens the payment method chooser: item 26 orders with pay_type "wechat" and item 27 with
        // "aliyun". The window is dismissed after any choice, even when no order was posted.
        findViewById<MaterialButton>(R.id.payView).setOnClickListener {
            PopupWindowCollection.create().createChooseWindow(
                this,
                findViewById(R.id.toolbar),
                okClick = { item ->
                    when (item) {
                        26L -> {
                            if (type == 11L) {
                                // checkItem is sent as pak_id; a blank value means nothing is
                                // selected, so a toast is shown and no order is posted. type "1"
                                // here goes with card type 11.
                                if (cardPayAdapter.checkItem.isNotBlank()) {
                                    viewModel.postData(
                                        "pay/and/ordernum",
                                        hashMapOf(
                                            "pak_id" to cardPayAdapter.checkItem,
                                            "type" to "1",
                                            "remark" to Constant.remark,
                                            "pay_type" to "wechat"
                                        ),
                                        payLiveData
                                    )
                                } else {
                                    toast(this@PayActivity, "未选择充值卡")
                                }
                            } else if (type == 12L) {
                                // For type 12 the pak_id comes from packedPayItemAdapter, the
                                // lower item list, not from the upper package list; the order type
                                // is "2".
                                if (packedPayItemAdapter.checkItem.isNotBlank()) {
                                    viewModel.postData(
                                        "pay/and/ordernum",
                                        hashMapOf(
                                            "pak_id" to packedPayItemAdapter.checkItem,
                                            "type" to "2",
                                            "remark" to Constant.remark,
                                            "pay_type" to "wechat"
                                        ),
                                        payLiveData
                                    )
                                } else {
                                    toast(this@PayActivity, "未选择分析包")
                                }
                            }
                        }
                        // Same checks as item 26 with pay_type "aliyun", which matches the Alipay
                        // branch of the payLiveData handler.
                        27L -> {
                            if (type == 11L) {
                                if (cardPayAdapter.checkItem.isNotBlank()) {
                                    viewModel.postData(
                                        "pay/and/ordernum",
                                        hashMapOf(
                                            "pak_id" to cardPayAdapter.checkItem,
                                            "type" to "1",
                                            "remark" to Constant.remark,
                                            "pay_type" to "aliyun"
                                        ),
                                        payLiveData
                                    )
                                } else {
                                    toast(this@PayActivity, "未选择充值卡")
                                }
                            } else if (type == 12L) {
                                if (packedPayItemAdapter.checkItem.isNotBlank()) {
                                    viewModel.postData(
                                        "pay/and/ordernum",
                                        hashMapOf(
                                            "pak_id" to packedPayItemAdapter.checkItem,
                                            "type" to "2",
                                            "remark" to Constant.remark,
                                            "pay_type" to "aliyun"
                                        ),
                                        payLiveData
                                    )
                                } else {
                                    toast(this@PayActivity, "未选择分析包")
                                }
                            }
                        }
                    }
                    dismiss()
                }
            )
        }
    }
}
