/*
 * Holds app-wide constants: a JSON remark string describing the device and build, and a set of
 * distinct Long codes for sharing and browsing links, data ownership, payment alert states, record
 * filters and payment types.
 */
package com.milevex.cloudmanager

import android.os.Build

/*
常量
 */
object Constant {
    /**
     * Filled in once, when Constant is first accessed; app_version holds the Android release from
     * Build.VERSION.RELEASE, while project_version is fixed.
     */
    var remark: String =
        "{ \"firm\":\"${Build.BRAND}\",\"model\":\"${Build.MODEL}\",\"app_version\":\"${Build.VERSION.RELEASE}\",\"project_version\":\"2.2.0\"}"

    //关联收藏/分享
    const val RELEVANCY_SHARE: Long = 1L

    //关联收藏/浏览
    const val RELEVANCY_LOOK: Long = 2L

    //获取我的数据
    const val MINE_DATA: Long = 3L

    //获取他们的数据
    const val OTHER_DATA: Long = 4L

    //订单生成
    const val ALERT_START: Long = 5L

    //付款成功
    const val ALERT_SUCCESS: Long = 6L

    //付款失败
    const val ALERT_ERROR: Long = 7L

    //付款等待
    const val ALERT_PAUSE: Long = 8L

    //记录全部
    const val RECORD_ALL: Long = 9L

    //记录付款
    const val RECORD_PAY: Long = 10L


    //订单支付
    const val PAY_CARD: Long = 11L

    const val PAY_PACKED: Long = 12L
}
