package com.android.origin.framework

import android.content.Context

/**
 * Facts about the device and the app, read once from the application context.
 */
object SystemOS {

    private var density = 1f

    var appName: String = ""
        private set

    fun initialize(context: Context) {
        density = context.resources.displayMetrics.density
        appName = context.applicationInfo.loadLabel(context.packageManager).toString()
    }

    fun getDensity(): Float = density
}
