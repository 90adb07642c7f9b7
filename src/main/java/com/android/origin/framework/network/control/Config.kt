/*
 * Holds shared network settings in one lazily created instance, which callers fill in before the
 * HTTP client and Retrofit are built from it.
 */
package com.android.origin.framework.network.control

import android.content.Context

import java.io.File
import java.util.ArrayList

import kotlin.LazyThreadSafetyMode

import okhttp3.CookieJar
import okhttp3.Interceptor

import retrofit2.Converter

class Config private constructor() {

    lateinit var context: Context                  //上下文
    var baseUrl: String = ""                    //URL

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    var cacheSize: Long = 10 * 1024 * 1024 //10m
    var connectTimeOut: Long = 10 // 连接超时
    var readTimeOut: Long = 5
    var writeTimeOut: Long = 5
    var cookieJar: CookieJar? = null
    var converters: MutableList<Converter.Factory> = ArrayList()
    var interceptors: MutableList<Interceptor> = ArrayList()

    /**
     * Computed once on first read, so context must be set first; later context changes are
     * ignored.
     */
    val cacheFile: File by lazy { File(context.externalCacheDir, "NetworkCache") }

    companion object {        //懒加载模式(全局只有一个)
        @Synchronized
        fun create(): Config = instance
        private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { Config() }
    }
}
