package com.milevex.cloudmanager.ui.manager.view.tablayout

import android.content.Context
import android.util.AttributeSet

/**
 * 连接设备页面的工牌状态条，与 ZebraStateView 相同
 */
class ZebraDeviceStateView : ZebraStateView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
