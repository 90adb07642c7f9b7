package com.milevex.cloudmanager.version.utils

import android.content.Context

/**
 * The settings of the version and privacy screens; they live in the app's one settings file.
 */
object SPUtil {
    @JvmStatic
    fun put(context: Context, key: String, value: Any?) =
        com.milevex.cloudmanager.utils.SPUtil.put(context, key, value)

    @JvmStatic
    fun get(context: Context, key: String, default: Any): Any? =
        com.milevex.cloudmanager.utils.SPUtil[context, key, default]
}
