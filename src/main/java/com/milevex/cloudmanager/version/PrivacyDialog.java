/*
 * Shows a dialog with a title and a WebView that loads one of two remote documents, chosen by the
 * flag passed at construction. onCreate inflates the layout, wires the close icon to dismiss the
 * dialog, configures the WebView to run JavaScript and fit pages to the screen width, and then
 * sets the title and URL.
 */
package com.milevex.cloudmanager.version;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.milevex.cloudmanager.R;
import com.milevex.cloudmanager.user.Constant;
import com.milevex.cloudmanager.utils.ui.extend.ViewExtendKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class PrivacyDialog extends Dialog {
private Context context;
private TextView textView;
private WebView webView;
private int flag;
/**
 * The flag selects the document: 1 means the user service agreement, and any other value means the
 * privacy policy. PrivacyShowDialog passes 1 or 2.
 */
public PrivacyDialog(@NonNull Context context, int themeResId,int flag) {
    super(context, themeResId);
    this.context = context;
    this.flag=flag;
}

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.privacy_show);
    textView=findViewById(R.id.privacy_text);

        ImageView imageView=findViewById(R.id.close);
        ViewExtendKt.setOnIntervalClickListener(imageView, 1000,null, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                dismiss();
                return null;
            }
        });
    webView=findViewById(R.id.web_view_container);
    WebSettings settings = webView.getSettings();
    //如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript
    settings.setJavaScriptEnabled(true);
    // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs to
    // an external browser.
    webView.setWebViewClient(new WebViewClient());
    //设置水平滚动条是否显示
    webView.setHorizontalScrollBarEnabled(true);
    webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    //设置竖直滚动条是否显示
    webView.setVerticalScrollBarEnabled(true);
    //使用宽视口
    settings.setUseWideViewPort(true);
    //按概览模式加载，使页面适应屏幕宽度
    settings.setLoadWithOverviewMode(true);

    // The title and URL are set last, after all settings, so the page loads with JavaScript and
    // the wide viewport already in effect.
    if(flag==1){
        textView.setText("用户服务协议");
        webView.loadUrl(Constant.userAgreement);
    }else{
        textView.setText("隐私政策");
        webView.loadUrl(Constant.privacy);
    }



}
}
