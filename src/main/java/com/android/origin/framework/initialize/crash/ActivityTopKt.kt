@file:JvmName("ActivityTopKt")

package com.android.origin.framework.initialize.crash

import android.app.Activity

//获取最后活动的Activity
fun getTopActivity(): Activity? {
    val top = ActivityTop.create()
    // Null when no Activity has been recorded yet.
    return top.activity
}
