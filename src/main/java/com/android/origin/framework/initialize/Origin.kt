/*
 * Offers a configuration entry point: Context.origin stores the receiver as the shared Origin's
 * context, then runs the caller's block. Inside that block, each section method builds its
 * component, passes that context where needed, and applies the caller's block to it. Origin is one
 * process-wide instance, so its context must be set before a section method reads it.
 */
@file:JvmName("OriginKt")

package com.android.origin.framework.initialize

import android.content.Context
import com.android.origin.framework.SystemOS
import com.android.origin.framework.glide.GlideExtend
import com.android.origin.framework.initialize.crash.CrashHandler
import com.android.origin.framework.initialize.mail.MailUtils
import com.android.origin.framework.network.control.Network
import com.android.origin.framework.pay.Pay

class Origin private constructor() {

    /**
     * lateinit, so reading it before Context.origin assigns it throws; a later origin call
     * replaces it.
     */
    lateinit var context: Context

    fun network(onConfig: Network.() -> Unit) {
        val network = Network.create()
        // Assigned before onConfig so the block can already use the context.
        network.context = context
        network.onConfig()
    }

    fun mail(init: MailUtils.() -> Unit) {
        val utils = MailUtils.create()
        utils.context = context
        utils.init()
    }

    fun crash(init: CrashHandler.() -> Unit) {
        val handler = CrashHandler.create()
        handler.context = context
        handler.init()
    }

    fun initializeSystemOS(init: SystemOS.() -> Unit) {
        SystemOS.initialize(context)
        SystemOS.init()
    }

    fun glide(init: GlideExtend.() -> Unit) {
        val glide = GlideExtend.create()
        // Glide and pay sections receive no context from Origin.
        glide.init()
    }

    fun pay(init: Pay.() -> Unit) {
        val pay = Pay.create()
        pay.init()
    }

    companion object {
        /**
         * Built once, on first access, under a lock.
         */
        private val instance: Origin by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { Origin() }

        @Synchronized
        fun create(): Origin {
            return instance
        }
    }
}

//为 Context 定义一个扩展函数，使得初始化 Origin 的配置变得更加方便
fun Context.origin(init: Origin.() -> Unit) {
    val origin = Origin.create()
    origin.context = this
    origin.init()
}
