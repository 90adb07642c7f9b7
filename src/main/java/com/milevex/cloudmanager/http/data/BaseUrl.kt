package com.milevex.cloudmanager.http.data

/**
 * The function form of baseUrl that Kotlin callers use (HttpKt.getBaseUrl() is Java's form).
 */
fun getBaseUrl(): String = baseUrl
