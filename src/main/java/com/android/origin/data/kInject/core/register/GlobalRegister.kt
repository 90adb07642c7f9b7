/*
 * Keeps one object per qualifier for the whole process, reached through the shared instant.
 */
package com.android.origin.data.kInject.core.register

import com.android.origin.data.kInject.core.qualifier.StringQualifier
import java.util.concurrent.ConcurrentHashMap

/**
 * The process-wide register of single objects, keyed by qualifier.
 */
class GlobalRegister private constructor() {

    private val entries = ConcurrentHashMap<StringQualifier, Any>()

    fun addEntry(qualifier: StringQualifier, entry: Any?) {
        // ConcurrentHashMap accepts no null values, so passing null clears the key rather than
        // storing it.
        if (entry == null) entries.remove(qualifier) else entries[qualifier] = entry
    }

    fun getEntry(qualifier: StringQualifier): Any? = entries[qualifier]

    companion object {
        @JvmField
        val instant = GlobalRegister()

        fun getInstant(): GlobalRegister = instant
    }
}
