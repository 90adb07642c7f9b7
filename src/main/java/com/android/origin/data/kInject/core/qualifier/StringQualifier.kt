package com.android.origin.data.kInject.core.qualifier

/**
 * The key of an entry in the registers; two qualifiers with the same keyName are the same key.
 */
data class StringQualifier(var keyName: String = "")
