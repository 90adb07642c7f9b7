package com.android.origin.framework.pay

/**
 * The payment settings that Origin's pay block configures.
 */
class Pay private constructor() {

    /**
     * The WeChat open-platform appId; VxPay starts from it.
     */
    var vxAppId: String = ""

    companion object {
        private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { Pay() }

        fun create(): Pay = instance
    }
}
