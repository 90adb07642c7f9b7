/*
 * Prepares the process before any screen starts: stores the application for global context access,
 * then sets up injection and the framework's system info, crash handling and network client in
 * that order.
 */
package com.milevex.cloudmanager.initialize

import android.app.Application
import android.content.Context
import com.android.origin.data.kInject.core.initScope
import com.android.origin.framework.initialize.origin
import com.android.origin.framework.network.collection.ApiService
import com.milevex.cloudmanager.interceptor.HeaderInterceptor
import com.milevex.cloudmanager.interceptor.TokenOutInterceptor
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * The application: sets up the in-house framework before any screen starts.
 */
open class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned first so that applicationContext already works inside the setup below and for
        // every later reader.
        application = this
        initScope { androidContext(this@App) }
        origin {
            initializeSystemOS { }
            crash { install() }
            network {
                config {
                    // The same backend as the Fuel and OkHttp calls; ApiService returns the raw text.
                    baseUrl = com.milevex.cloudmanager.http.data.baseUrl
                    converters.add(ScalarsConverterFactory.create())
                    interceptors.add(HeaderInterceptor())
                    interceptors.add(TokenOutInterceptor())
                }
                lazyCreateApi(ApiService::class.java)
            }
        }
    }

    companion object {
        lateinit var application: Application
    }
}

/**
 * Reads the lateinit App.application, so reading it before App.onCreate has run throws
 * UninitializedPropertyAccessException.
 */
val applicationContext: Context
    get() = App.application
