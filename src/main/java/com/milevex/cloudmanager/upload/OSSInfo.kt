/*
 * Temporary storage credentials from the server: a key pair, a security token and its expiry, plus
 * status fields.
 */
package com.milevex.cloudmanager.upload

data class OSSInfo(
    val success: Boolean,
    val error: String = "",
    val accessKeySecret: String,
    val accessKeyId: String,
    val expiration: String,
    val securityToken: String
)
