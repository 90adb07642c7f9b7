/*
 * Outcome of a credential request: a flag, the parsed OSSInfo when it succeeded, and a message.
 */
package com.milevex.cloudmanager.upload

data class TokenResult(
    val success: Boolean = false, val oss: OSSInfo? = null, val message: String?
)
