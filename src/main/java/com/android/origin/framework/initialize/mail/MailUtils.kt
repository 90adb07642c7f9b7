package com.android.origin.framework.initialize.mail

import android.content.Context

/**
 * Holds the context for mail reports; no report is sent from this app.
 */
class MailUtils private constructor() {

    lateinit var context: Context

    companion object {
        private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { MailUtils() }

        fun create(): MailUtils = instance
    }
}
