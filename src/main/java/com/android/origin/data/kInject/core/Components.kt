/*
 * Offers one shared Components object whose methods add entries to global or module registers,
 * each keyed by a StringQualifier holding a type name, a scope's toString() or a constant.
 */
package com.android.origin.data.kInject.core

import android.app.Application
import com.android.origin.data.kInject.core.module.Module
import com.android.origin.data.kInject.core.qualifier.StringQualifier
import com.android.origin.data.kInject.core.register.GlobalRegister
import com.android.origin.data.kInject.core.register.ModuleRegister

class Components() {

    companion object {

        const val ANDROID_APPLICATION_KEY = "ANDROID_APPLICATION_KEY"

        /**
         * Built on the first get() call, then reused for every later call.
         */
        private val instant: Components by lazy {
            Components()
        }

        fun get(): Components {
            return instant
        }
    }

    fun enableLog() {
        Logger.enableLog()
    }

    /**
     * The factory runs at once, so the register keeps its result, keyed by T's Java class name
     * unless typeName is passed.
     */
    inline fun <reified T> single(typeName: String = T::class.java.name, single: () -> T) {

        GlobalRegister.instant.addEntry(StringQualifier().apply {
            this.keyName = typeName
        }, single())
    }

    fun <T : Any> module(scopeClazz: T, module: Module) {
        ModuleRegister.instant.addEntry(StringQualifier().apply {
            // Scopes whose toString() results match produce the same key.
            this.keyName = scopeClazz.toString()
            Logger.log("inject into clazz ${scopeClazz.javaClass}")
        }, module)
    }

    fun androidContext(context: Application) {

        GlobalRegister.instant.addEntry(StringQualifier().apply {
            keyName = ANDROID_APPLICATION_KEY
        }, context)
    }
}
