@file:JvmName("UniversalPlain")

package com.milevex.cloudmanager.utils

import android.content.Context
import android.widget.ImageView

// The plain forms of Universal.kt's extensions that callers use (same JVM signatures, so another file).

fun toast(context: Context, text: String) = context.toast(text)

fun setHTTPImage(view: ImageView, url: String) = view.setHTTPImage(url)
