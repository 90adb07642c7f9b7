/*
 * Confirms sharing with another user. onBundle stores the incoming userId, and init posts it to
 * share/identification to fill the portrait, name and phone and to keep the returned user_id in
 * mShareId. The share button posts mShareId to share/save only once that lookup has filled it;
 * otherwise it shows a toast. A successful save toasts the server's message and closes the screen,
 * while a failure toasts the error text; cancel just closes.
 */
package com.milevex.cloudmanager.ui.mine.share

import android.os.Bundle

import com.alibaba.fastjson.JSONObject
import com.android.origin.framework.network.getJSONFields
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseActivity
import com.milevex.cloudmanager.http.data.baseUrl
import com.milevex.cloudmanager.utils.requestBackData
import com.milevex.cloudmanager.utils.setHTTPImage
import com.milevex.cloudmanager.utils.toast
import kotlinx.android.synthetic.main.activity_affirm_share.*

class AffirmShareActivity : BaseActivity() {
    // An empty string means the id is not known yet; both ids are checked against "" before use.
    var mUserId: String = ""
    var mShareId: String = ""

    override fun onBundle(bundle: Bundle) {
        bundle.getString("userId")?.let {
            mUserId = it
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        // The lookup runs only when the bundle supplied a userId.
        if (mUserId != "") {
            getShareData(mUserId)
        }
    }

    override fun getViewId(): Int {
        return R.layout.activity_affirm_share
    }

    override fun initListener() {
        shareView.setOnClickListener {
            if (mShareId != "") {
                shareData()
            } else {
                toast(this, "获取信息失败")
            }
        }
        cancelView.setOnClickListener {
            finishAfterTransition()
        }
    }

    override fun observerUI() {

    }

    // Expects a response with a "data" object holding portrait, name, phone and user_id. The
    // failure callback does nothing, so a failed lookup leaves mShareId empty and the share tap
    // falls into the toast branch.
    private fun getShareData(userId: String) {
        val backString = baseUrl + "share/identification"
        requestBackData(
            backString,
            "post",
            this,
            hashMapOf("user_id" to userId),
            {
                val originObject = JSONObject.parseObject(it)
                val jsonObject: JSONObject = originObject.getJSONObject("data")
                iconView.setHTTPImage(jsonObject.getJSONFields("portrait"))
                nameView.text = jsonObject.getJSONFields("name")
                phoneView.text = jsonObject.getJSONFields("phone")
                mShareId = jsonObject.getJSONFields("user_id")
            },
            {
            })
    }

    // Sends the user_id returned by the lookup, not the one from the bundle.
    private fun shareData() {
        val backString = baseUrl + "share/save"
        requestBackData(
            backString,
            "post",
            this,
            hashMapOf(
                "user_id" to mShareId
            ),
            {
                val jsonObject = JSONObject.parseObject(it)
                toast(this, jsonObject.getJSONFields("message"))
                finishAfterTransition()
            },
            {
                toast(this, it)
            })
    }
}
