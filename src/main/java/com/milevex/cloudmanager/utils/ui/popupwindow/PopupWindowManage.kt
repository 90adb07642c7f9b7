/*
 * Builds one PopupWindow from a layout in the constructor, then shows or closes it on request. The
 * constructor inflates the layout, sizes the window, sets background, outside touch and animation,
 * and lets the caller's block fill the view. show can dim the activity by lowering its window
 * alpha, and the dismiss listener restores full opacity before calling the caller's callback.
 */
package com.milevex.cloudmanager.utils.ui.popupwindow

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

/**
 * 弹窗封装：从布局创建PopupWindow
 * @param windowSrcId 弹窗布局
 * @param width 宽、高：R.dimen 资源id，或 MATCH_PARENT / WRAP_CONTENT
 * @param isWrap 是否给弹窗设置（透明）背景
 * @param isFocus 弹窗是否获取焦点（返回键、点击外部关闭）
 * @param isOutside 点击弹窗外部是否关闭
 * @param animationStyle 进出动画，0 为默认
 * @param popWindowItem 弹窗关闭时回调
 * @param onSetContentView 初始化弹窗内容，this 为弹窗的布局
 */
class PopupWindowManage(
    private val activity: Activity,
    windowSrcId: Int,
    width: Int,
    height: Int,
    isWrap: Boolean,
    isFocus: Boolean,
    isOutside: Boolean,
    animationStyle: Int = 0,
    popWindowItem: (() -> Unit)? = null,
    onSetContentView: View.(PopupWindow) -> Unit
) {
    companion object {
        const val MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    var mPopUpView: View? = null
    private val popupWindow: PopupWindow

    init {
        val view = LayoutInflater.from(activity).inflate(windowSrcId, null)
        mPopUpView = view
        popupWindow = PopupWindow(view, size(width), size(height), isFocus)
        popupWindow.setBackgroundDrawable(if (isWrap) ColorDrawable(Color.TRANSPARENT) else null)
        popupWindow.isOutsideTouchable = isOutside
        if (animationStyle != 0) popupWindow.animationStyle = animationStyle
        // Runs on every dismissal, whether from dismiss() or from the window closing itself, so a
        // dim set by show is undone each time.
        popupWindow.setOnDismissListener {
            setBackgroundAlpha(1f)
            popWindowItem?.invoke()
        }
        view.onSetContentView(popupWindow)
    }

    /**
     * A positive value is taken as a dimension resource id and turned into pixels; MATCH_PARENT
     * (-1) and WRAP_CONTENT (-2) are negative and pass through unchanged, and so does 0.
     */
    private fun size(value: Int): Int =
        if (value > 0) activity.resources.getDimensionPixelSize(value) else value

    /**
     * 显示弹窗
     * @param isBackgrounds 显示时是否将页面变暗
     * @param showView 弹窗依附的view
     * @param gravity 弹窗在窗口中的位置，offsetX/offsetY 为偏移
     */
    fun show(isBackgrounds: Boolean, showView: View, offsetX: Int, offsetY: Int, gravity: Int) {
        if (isBackgrounds) setBackgroundAlpha(0.5f)
        popupWindow.showAtLocation(showView, gravity, offsetX, offsetY)
    }

    fun dismiss() {
        popupWindow.dismiss()
    }

    /**
     * Alpha applies to the whole activity window, and the changed attributes only take effect once
     * they are set back on the window.
     */
    private fun setBackgroundAlpha(alpha: Float) {
        val lp = activity.window.attributes
        lp.alpha = alpha
        activity.window.attributes = lp
    }
}
