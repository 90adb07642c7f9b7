package com.milevex.cloudmanager.ui.manager.view.tablayout

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * 工牌状态条：设备名、存储、电量。-10 表示未知，显示为 "--"
 */
open class ZebraStateView : AppCompatTextView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * 显示或隐藏状态条（隐藏时不占位置）
     */
    fun setShow(show: Boolean) {
        val state = if (show) VISIBLE else GONE
        if (visibility != state) visibility = state
    }

    /**
     * 设置状态信息
     * @param name 设备名
     * @param maxSize 总存储
     * @param currentSize 当前存储
     * @param electricity 电量（百分比）
     */
    fun setStateInfo(name: String, maxSize: Int, currentSize: Float, electricity: Int) {
        val size = if (maxSize == -10 || currentSize == -10f) "--" else String.format("%.1f/%d", currentSize, maxSize)
        val power = if (electricity == -10) "--" else "$electricity%"
        text = "$name  存储 $size  电量 $power"
    }
}
