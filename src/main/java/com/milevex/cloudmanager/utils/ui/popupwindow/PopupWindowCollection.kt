/*
 * Builds two kinds of popup on demand through one shared object: a bottom sheet with two choices
 * and a cancel button, and a centred alert with a message, OK and cancel. Nothing is kept after
 * show, so each call makes a new window. That window is closed by its cancel button or by the
 * caller's okClick, which gets the window as its receiver. finishListener is handed to
 * PopupWindowManage as popWindowItem.
 */
package com.milevex.cloudmanager.utils.ui.popupwindow

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.PopupWindow
import androidx.appcompat.widget.AppCompatTextView
import com.milevex.cloudmanager.R
import kotlin.LazyThreadSafetyMode

class PopupWindowCollection private constructor() {

    companion object {
        private val instance: PopupWindowCollection by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            PopupWindowCollection()
        }

        @Synchronized
        fun create(): PopupWindowCollection {
            return instance
        }

        /**
         * Tags passed to okClick in createChooseWindow to tell which of the two choice buttons was
         * pressed.
         */
        const val TOP_ITEM = 26L
        const val BOTTOM_ITEM = 27L
    }

    fun createChooseWindow(
        activity: Activity,
        showView: View,
        topText: String = "",
        bottomText: String = "",
        cancelText: String = "",
        finishListener: (() -> Unit)? = null,
        okClick: PopupWindow.(tag: Long) -> Unit
    ) {
        PopupWindowManage(
            activity, R.layout.popupwindow_choose, PopupWindowManage.MATCH_PARENT,
            PopupWindowManage.WRAP_CONTENT, true, true, true,
            popWindowItem = {
                finishListener?.invoke()
            },
            onSetContentView = { popWindow ->
                val topItem = findViewById<Button>(R.id.topItem)
                if (topText.isNotBlank()) topItem.text = topText
                topItem.setOnClickListener {
                    // Choice clicks do not close the window; okClick must call dismiss on its
                    // receiver if the window should go.
                    okClick.invoke(popWindow, TOP_ITEM)
                }

                val bottomItem = findViewById<Button>(R.id.bottomItem)
                if (bottomText.isNotBlank()) bottomItem.text = bottomText
                bottomItem.setOnClickListener {
                    okClick.invoke(popWindow, BOTTOM_ITEM)
                }

                val cancelItem = findViewById<Button>(R.id.cancelItem)
                if (cancelText.isNotBlank()) cancelItem.text = cancelText
                cancelItem.setOnClickListener {
                    // Cancel closes the window without calling okClick.
                    popWindow.dismiss()
                }
            }).show(
            true, showView, 0, 0, Gravity.BOTTOM
        )
    }

    fun createAlertChooseWindow(
        activity: Activity,
        showView: View,
        info: String,
        finishListener: (() -> Unit)? = null,
        okClick: PopupWindow.() -> Unit
    ) {
        // Width and height are passed as dimension resource ids rather than the MATCH_PARENT or
        // WRAP_CONTENT values used in createChooseWindow.
        PopupWindowManage(activity, R.layout.popwindow_alert,
            R.dimen.dp_560,
            R.dimen.dp_472,
            true,
            true,
            true,
            popWindowItem = {
                finishListener?.invoke()
            },
            onSetContentView = { popWindow ->
                val okView = findViewById<AppCompatTextView>(R.id.okView)
                val cancelView = findViewById<AppCompatTextView>(R.id.cancelView)

                val infoView = findViewById<AppCompatTextView>(R.id.infoView)
                infoView.text = info

                cancelView.setOnClickListener {
                    popWindow.dismiss()
                }
                okView.setOnClickListener {
                    // As with the choice window, OK does not close the popup by itself; okClick
                    // decides.
                    okClick.invoke(popWindow)
                }
            }
        ).show(true, showView, 0, 0, Gravity.CENTER)
    }
}
