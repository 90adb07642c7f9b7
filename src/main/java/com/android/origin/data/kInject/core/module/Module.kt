package com.android.origin.data.kInject.core.module

/**
 * A group of objects injected into one scope (see Components.module).
 */
open class Module
