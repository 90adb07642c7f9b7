/*
 * Shows one of three agreement pages in a WebView, picking the page from the integer "flag" extra.
 * The title text and the URL from Constant are set together, so the header always matches the
 * loaded page. The back button only finishes the activity.
 */
package com.milevex.cloudmanager.ui.mine.privacyagreement

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textview.MaterialTextView
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.user.Constant

class PrivacyAgreementShowActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_agreement_show)

        // If the extra is missing, the value is 0, which falls to the else branch and shows the
        // privacy policy.
        val flag = intent.getIntExtra("flag", 0)
        val title = findViewById<MaterialTextView>(R.id.title_textView)
        val wv = findViewById<WebView>(R.id.paShow)
        val bb = findViewById<ImageButton>(R.id.back_button)

        bb.setOnClickListener {
            finish()
        }

        wv.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to an external browser.
        wv.webViewClient = WebViewClient()
        wv.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        //滚动条
        wv.isVerticalScrollBarEnabled = true
        wv.isHorizontalScrollBarEnabled = true


        // Together with loadWithOverviewMode below, this lays the page out at its declared width
        // and then zooms out to fit the screen width.
        wv.settings.useWideViewPort = true

        wv.settings.loadWithOverviewMode = true


        // 1 selects the user service agreement, 2 selects the account cancellation agreement, and
        // any other value selects the privacy policy.
        when (flag) {

            1 -> {
                title.text = "用户服务协议"
                wv.loadUrl(Constant.userAgreement)

            }

            2 -> {
                title.text = "用户注销协议"
                wv.loadUrl(Constant.account)

            }

            else -> {
                title.text = "隐私政策"
                wv.loadUrl(Constant.privacy)

            }
        }

    }
}
