package com.android.origin.data.kInject.core.register

import com.android.origin.data.kInject.core.module.Module
import com.android.origin.data.kInject.core.qualifier.StringQualifier
import java.util.concurrent.ConcurrentHashMap

/**
 * The register of modules, keyed by the scope they were injected into.
 */
class ModuleRegister private constructor() {

    private val entries = ConcurrentHashMap<StringQualifier, Module>()

    fun addEntry(qualifier: StringQualifier, module: Module) {
        entries[qualifier] = module
    }

    companion object {
        @JvmField
        val instant = ModuleRegister()
    }
}
