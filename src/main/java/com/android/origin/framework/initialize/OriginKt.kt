@file:JvmName("OriginKt")

package com.android.origin.framework.initialize

import android.content.Context

//为 Context 定义一个扩展函数，使得初始化 Origin 的配置变得更加方便
fun Context.origin(init: Origin.() -> Unit) {
    val origin = Origin.create()
    // Context is set before the block runs; each call overwrites it on the shared instance.
    origin.context = this
    origin.init()
}
