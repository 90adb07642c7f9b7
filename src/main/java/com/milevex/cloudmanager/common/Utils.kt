/*
 * Turns second counts into clock-style or Chinese-unit text and stamps the current date in three
 * fixed patterns. It also wraps CountDownTimer as whole-second callbacks and offers small device,
 * network and number helpers. No state is kept between calls.
 */
package com.milevex.cloudmanager.common

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.CountDownTimer
import com.android.origin.framework.SystemOS
import com.milevex.cloudmanager.user.Constant
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

const val WARNING_CAPACITY = 0.01

const val PACKAGE_ID = "com.milevex.experiencecloud"

private const val MINUTE = 60

private const val HOUR = 60 * MINUTE

private const val YMD_PATTERN = "yyyy-MM-dd"

private const val YMD_HMS_PATTERN = "yyyyMMddHHmmss" //YMD-->年月日

private const val YMD_HMS_PATTERN_OTHER = "yyyy-MM-dd HH:mm:ss"

/**
 * Pads to two digits, so 5 gives "05" and 12 gives "12".
 */
private fun timeFormat(timeFormat: Int) = if (timeFormat > 9) "$timeFormat" else "0$timeFormat"

private fun timeFormat2(timeFormat2: Int) = "$timeFormat2"

/**
 * Example: 3725 seconds gives hour 1, min (3725−3600)/60 = 1 and sec 5, so the result is
 * "01:01:05".
 */
fun formatSecondsToHMS(seconds: Int): String {
    val hour = seconds / HOUR
    val min = (seconds - (hour * HOUR)) / MINUTE
    val sec = (seconds - (hour * HOUR)) - min * MINUTE
    val ms = "${timeFormat(min)}:${timeFormat(sec)}"
    val hms = "${timeFormat(hour)}:$ms"
    return if (hour >= 0) hms else ms
}

/**
 * Values are unpadded and use Chinese units, and the hour part appears only when hour > 0. So 125
 * gives "2分5秒" and 3725 gives "1时1分5秒".
 */
fun formatSecondsToHM(seconds: Int): String {
    val hour = seconds / HOUR
    val min = (seconds - hour * HOUR) / MINUTE
    val sec = (seconds - hour * HOUR) - min * MINUTE
    val ms = "${timeFormat2(min)}分${timeFormat2(sec)}秒"
    val hms = "${timeFormat2(hour)}时$ms"
    return if (hour > 0) hms else ms
}

/**
 * Each call builds a new formatter, so the date helpers share no formatter state.
 */
private fun dateFormat(pattern: String) = SimpleDateFormat(pattern, Locale.SIMPLIFIED_CHINESE)

fun todayWithYMD() = dateFormat(YMD_PATTERN).run { format(Date()) }

fun todayWithYMDHMS() = dateFormat(YMD_HMS_PATTERN).run { format(Date()) }

fun todayWithYMDHMSOTHER() = dateFormat(YMD_HMS_PATTERN_OTHER).run { format(Date()) }

/**
 * The timer runs one second longer than requested. Both durations are converted from seconds to
 * milliseconds.
 */
fun timer(
    seconds: Long,
    countDownInterval: Long,
    onTick: (sec: Int) -> Unit,
    finish: () -> Unit
) = object : CountDownTimer((seconds + 1) * 1000, countDownInterval * 1000) {
    override fun onTick(millisUntilFinished: Long) {
        // With seconds = 10, a reading of 11 equals seconds + 1 and is reported as 10. A reading
        // of 0 is skipped, and finish() follows.
        var sec: Int = (millisUntilFinished * 0.001).toInt()
        if (sec == 0) return
        sec = if (sec == seconds.toInt() + 1) sec - 1 else sec
        onTick(sec)
    }

    override fun onFinish() {
        finish()
    }
}

fun generateSixDigital() = (100000..999999).random()

/**
 * Adding 0.5 before truncating rounds positive pixel values to the nearest integer.
 */
fun getPxFrom(dp: Int): Int = (dp * SystemOS.getDensity() + 0.5F).toInt()

fun isNetworkAvailable(activity: Activity): Boolean {
    val manager =
        activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Returns true as soon as any listed network reports CONNECTED.
    manager.allNetworkInfo.forEach {
        if (it.state == NetworkInfo.State.CONNECTED) return true
    }
    return false
}

fun getPhoneInfo(): String {
    val factory: String = android.os.Build.MANUFACTURER      //生产厂家
    val phoneModel: String = android.os.Build.MODEL            //手机型号
    val phoneVersion: String = Build.VERSION.RELEASE             //系统版本
    val cloudVersion = "云店长版本: ${Constant.version}" //云店长版本
    return "生产厂商：${factory}\t手机型号：${phoneModel}\t系统版本：${phoneVersion}\t$cloudVersion"
}

/**
 * Only 2 and 3 map to their own numeral. Every other count, including 0 and negatives, gives "一".
 */
fun convertChinese(recordCount: Int): String {
    return when (recordCount) {
        2 -> "二"
        3 -> "三"
        else -> "一"
    }

}
