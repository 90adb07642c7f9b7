/*
 * Turns the shared Config into one OkHttp client and Retrofit instance, then creates API proxies
 * from that instance. Set context first, then call config, which copies context into Config, runs
 * the caller's block on it and builds Retrofit. Calling createApi or lazyCreateApi before that
 * fails on the uninitialized retrofit. Each later config call rebuilds Retrofit from the same
 * Config object, so values and list entries from earlier calls remain.
 */
package com.android.origin.framework.network.control

import android.content.Context

import com.android.origin.data.kInject.core.initScope
import com.android.origin.data.kInject.core.qualifier.StringQualifier
import com.android.origin.data.kInject.core.register.GlobalRegister

import java.util.concurrent.TimeUnit

import kotlin.LazyThreadSafetyMode

import okhttp3.Cache
import okhttp3.OkHttpClient

import retrofit2.Retrofit

class Network private constructor() {

    lateinit var context: Context

    private lateinit var retrofit: Retrofit

    fun config(onConfig: Config.() -> Unit) {
        val config = Config.create().also { it.context = context }
        config.onConfig()
        config.build()
    }

    /**
     * 构建-单例
     */
    fun Config.build() {
        val clientBuilder = OkHttpClient.Builder()
            .readTimeout(readTimeOut, TimeUnit.SECONDS)
            .writeTimeout(writeTimeOut, TimeUnit.SECONDS)
            .connectTimeout(connectTimeOut, TimeUnit.SECONDS)
            .cache(
                Cache(
                    directory = cacheFile,
                    maxSize = cacheSize
                )
            )
        //拦截器-添加
        if (cookieJar != null)
            // The force unwrap is needed because a mutable property is not smart cast after the
            // null check.
            clientBuilder.cookieJar(cookieJar!!)
        for (interceptor in interceptors) {
            clientBuilder.addInterceptor(interceptor)
        }
        val client = clientBuilder.build()
        //执行
        val retrofitBuilder = Retrofit.Builder()
            .client(client)
            .baseUrl(baseUrl)
        //转换器-添加
        for (converter in converters) {
            retrofitBuilder.addConverterFactory(converter)
        }
        // Replaces any earlier instance.
        retrofit = retrofitBuilder.build()
    }

    /**
     * 创建api
     */
    fun <T> createApi(tClass: Class<T>): T = retrofit.create(tClass)

    /**
     * 允许懒加载创建
     * 后添加到全局容器中
     */
    fun <T> lazyCreateApi(tClass: Class<T>) {
        initScope {
            // Registers the proxy under a key named by the interface's fully qualified class name.
            GlobalRegister.getInstant().addEntry(
                StringQualifier().also { it.keyName = tClass.name },
                createApi(tClass)
            )
        }
    }

    companion object {        //懒加载模式(全局只有一个)
        @Synchronized
        fun create(): Network = instance
        private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { Network() }
    }
}
