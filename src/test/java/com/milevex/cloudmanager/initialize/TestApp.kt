package com.milevex.cloudmanager.initialize

import androidx.core.content.FileProvider
import stub.backend.Running

/** Robolectric runs this in place of App in tests: the backend replacement is up before App starts. */
class TestApp : App() {
    override fun onCreate() {
        Running.backend
        // Each test gets new app folders, but FileProvider keeps the first test's in a static cache.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        super.onCreate()
    }
}
