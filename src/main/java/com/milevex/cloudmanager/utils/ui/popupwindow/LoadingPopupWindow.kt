/*
 * Shows one full-screen loading popup and one purchase-result popup over a given view, through a
 * single shared object. Each show call first closes the window it replaces, and each dismiss call
 * closes it and clears its field. The result popup picks its text from isSuccess and plays the
 * FinishLoadView finish animation. When that animation reports it is done, the popup closes itself
 * a second later on the UI thread.
 */
package com.milevex.cloudmanager.utils.ui.popupwindow

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.utils.ui.view.FinishLoadView
import kotlin.concurrent.thread

class LoadingPopupWindow private constructor() {

    companion object {
        /**
         * Created on first use under a lock, so every caller shares the same two window fields.
         */
        private val instance: LoadingPopupWindow by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            LoadingPopupWindow()
        }

        @Synchronized
        fun create(): LoadingPopupWindow {
            return instance
        }
    }

    private var loadingDialog: PopupWindowManage? = null
    private var finishDialog: PopupWindowManage? = null

    /**
     * @param view 传入绑定的view
     */
    fun showLoadingExt(activity: Activity, view: View) {
        // A finishing activity gets no popup, and any window already shown stays open.
        if (activity.isFinishing) {
            return
        }

        // An earlier loading window still showing is closed first, as only one is kept.
        dismissLoadingExt()
        loadingDialog = PopupWindowManage(
            activity, R.layout.dialog_loading, PopupWindowManage.MATCH_PARENT,
            PopupWindowManage.MATCH_PARENT, false, false, false,
            onSetContentView = { }
        ).apply {
            show(true, view, 0, 0, Gravity.CENTER)
        }
    }

    /**
     * Does nothing when no loading window is held, so calling it twice is harmless. Clearing the
     * field lets the next show start fresh.
     */
    fun dismissLoadingExt() {
        if (loadingDialog != null) {
            loadingDialog?.dismiss()
            loadingDialog = null
        }
    }

    /**
     * @param activity 上下文对象，弹窗宿主
     * @param view 绑定的view,或者调用点的上层view
     * @param isSuccess 是否支付成功
     */
    fun showFinishExt(activity: Activity, view: View, isSuccess: Boolean) {
        if (activity.isFinishing) {
            return
        }

        dismissFinishExt()
        finishDialog = PopupWindowManage(
            activity, R.layout.dialog_finish, PopupWindowManage.MATCH_PARENT,
            PopupWindowManage.MATCH_PARENT, false, false, false,
            onSetContentView = { _ ->
                val textView = findViewById<TextView>(R.id.textView)
                if (isSuccess) {
                    textView.text = "购买成功"
                } else {
                    textView.text = "购买失败"
                }
                val finishLoadView = findViewById<FinishLoadView>(R.id.progressBar)
                finishLoadView.finishAnimator(isSuccess)
                finishLoadView.finishListener = {
                    // Keep the result visible for a second before closing
                    thread {
                        // The sleep runs on a new thread so the UI thread is not blocked. The
                        // dismissal is posted back because view changes belong on the UI thread.
                        // It closes whatever result window is held when it runs.
                        Thread.sleep(1000)
                        activity.runOnUiThread {
                            dismissFinishExt()
                        }
                    }
                }
            }
        ).apply {
            show(true, view, 0, 0, Gravity.CENTER)
        }
    }

    fun dismissFinishExt() {
        if (finishDialog != null) {
            finishDialog?.dismiss()
            finishDialog = null
        }
    }
}

/**
 * Each call returns the same shared instance.
 */
fun loadingWindow(): LoadingPopupWindow {
    return LoadingPopupWindow.create()
}
