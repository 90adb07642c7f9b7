@file:JvmName("UtilsPlain")

package com.milevex.cloudmanager.common

// The extension form of Utils.kt's formatSecondsToHMS that callers use (same JVM signature, so another file).

fun Int.formatSecondsToHMS(): String = formatSecondsToHMS(this)
