/*
 * Keeps one process-wide slot holding an Activity; getTopActivity reads it and returns null until
 * code assigns activity.
 */
@file:JvmName("ActivityTopKt")

package com.android.origin.framework.initialize.crash

import android.app.Activity

class ActivityTop private constructor() {
    var activity: Activity? = null

    companion object {
        private val instance: ActivityTop by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { ActivityTop() }

        fun create(): ActivityTop {
            return instance
        }
    }
}

//获取最后活动的Activity
fun getTopActivity(): Activity? {
    // create returns the same lazily built instance on every call.
    val top = ActivityTop.create()
    return top.activity
}
