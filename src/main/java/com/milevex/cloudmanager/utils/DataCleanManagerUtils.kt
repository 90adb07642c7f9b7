package com.milevex.cloudmanager.utils

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Turns a byte count into the text shown beside "清除缓存": one decimal and a lower-case unit,
 * e.g. 0 -> "0.0kb", 1536 -> "1.5kb", 3145728 -> "3.0mb". Sizes below 1 MB are shown in kb, so an
 * emptied cache reads "0.0kb", the text SettingActivity sets after clearing.
 */
object DataCleanManagerUtils {

    fun getFormatSize(size: Long): String = getFormatSize(size.toDouble())

    fun getFormatSize(size: Double): String {
        val kiloByte = size / 1024
        val megaByte = kiloByte / 1024
        if (megaByte < 1) {
            return format(kiloByte) + "kb"
        }
        val gigaByte = megaByte / 1024
        if (gigaByte < 1) {
            return format(megaByte) + "mb"
        }
        val teraBytes = gigaByte / 1024
        if (teraBytes < 1) {
            return format(gigaByte) + "gb"
        }
        return format(teraBytes) + "tb"
    }

    private fun format(value: Double): String =
        BigDecimal(value.toString()).setScale(1, RoundingMode.HALF_UP).toPlainString()
}
