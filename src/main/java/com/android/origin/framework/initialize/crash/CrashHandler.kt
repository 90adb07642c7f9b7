package com.android.origin.framework.initialize.crash

import android.content.Context
import android.util.Log

/**
 * Logs an uncaught exception with the activity that was on top, then hands it on to the handler
 * that was installed before. Installed once the context is given.
 */
class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {

    private var previous: Thread.UncaughtExceptionHandler? = null

    lateinit var context: Context

    fun install() {
        if (previous == null && Thread.getDefaultUncaughtExceptionHandler() !== this) {
            previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(this)
        }
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        Log.e("CrashHandler", "crash in ${getTopActivity()?.javaClass?.name}", throwable)
        previous?.uncaughtException(thread, throwable)
    }

    companion object {
        private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { CrashHandler() }

        fun create(): CrashHandler = instance
    }
}
