/*
 * Shows a user's share code screen. A code image is first drawn locally; then a GET to
 * user/information fills the code image, avatar, name and, when present, project name from the
 * response's data object. onBundle picks one of two header layouts from the "toolbar" extra, and a
 * tap on bT closes the screen with its exit transition.
 */
package com.milevex.cloudmanager.ui.mine.share

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.alibaba.fastjson.JSONObject
import com.android.origin.framework.network.getJSONFields
import com.android.origin.media.core.scan.Code
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseActivity
import com.milevex.cloudmanager.http.data.getBaseUrl
import com.milevex.cloudmanager.utils.requestBackData
import com.milevex.cloudmanager.utils.setHTTPImage
import com.milevex.cloudmanager.utils.toast
import com.milevex.cloudmanager.utils.ui.view.CircleImageView

class ShareCodeActivity : BaseActivity() {

    override fun onBundle(bundle: Bundle) {
        // The flag defaults to false, so a missing extra hides the whole header: the toolbar,
        // backTrack and the title.
        if (bundle.getBoolean("toolbar", false)) {
            findViewById<AppCompatImageView>(R.id.bT).visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.toolbarTitle).text =
                resources.getString(R.string.myCode)
        } else {
            findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
            findViewById<ImageView>(R.id.backTrack).visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.toolbarTitle).visibility = View.GONE
        }
    }

    override fun observerUI() {
        // On success the raw response body arrives as it and is parsed here. On failure its value
        // goes straight to toast. Both callbacks use this activity as context.
        requestBackData(getBaseUrl() + "user/information", "get", this, null, {
            val data = JSONObject.parseObject(it).getJSONObject("data")
            val codeView = findViewById<AppCompatImageView>(R.id.codeView)
            setHTTPImage(codeView, data.getJSONFields("qrcode"))
            val iconView = findViewById<CircleImageView>(R.id.iconView)
            setHTTPImage(iconView, data.getJSONFields("portrait"))
            val nameView = findViewById<AppCompatTextView>(R.id.nameView)
            nameView.text = data.getJSONFields("name")
            // use_project may be absent, so ruleView keeps its layout text unless that object
            // exists.
            if (data.getJSONObject("use_project") != null) {
                val ruleView = findViewById<AppCompatTextView>(R.id.ruleView)
                ruleView.text = data.getJSONObject("use_project").getJSONFields("project_name")
            }
        }, {
            toast(this, it)
        })
    }


    override fun init(savedInstanceState: Bundle?) {
        val codeView = findViewById<AppCompatImageView>(R.id.codeView)
        // codeView starts with a locally generated code so it is not blank. If observerUI's
        // success callback runs later, the image it loads replaces this one.
        codeView.setImageBitmap(createCode("https://www.share-code.example/"))
    }

    override fun initListener() {
        // When the toolbar extra is true, this view is hidden, so there is nothing to tap.
        findViewById<AppCompatImageView>(R.id.bT).setOnClickListener {
            finishAfterTransition()
        }
    }

    fun createCode(info: String): Bitmap {
        // The size is fixed at 400 by 400; callers cannot change it.
        return Code.createImage(info, 400, 400)
    }

    override fun getViewId(): Int {
        return R.layout.activity_share_code
    }
}
