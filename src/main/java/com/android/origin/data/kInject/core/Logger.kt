/*
 * Writes messages to Android's error log under one tag, but only once enableLog() has been called.
 */
package com.android.origin.data.kInject.core

import android.util.Log

object Logger {
    private var enableLog = false
    private val defaultTag = "Kinit"

    fun enableLog() {
        enableLog = true
    }

    fun log(any: Any?) {
        if (enableLog) {
            Log.e(defaultTag, any.toString())
        }
    }
}
