package com.milevex.cloudmanager.initialize

import stub.backend.Running

/** Robolectric runs this in place of App in tests: the backend replacement is up before App starts. */
class TestApp : App() {
    override fun onCreate() {
        Running.backend
        super.onCreate()
    }
}
