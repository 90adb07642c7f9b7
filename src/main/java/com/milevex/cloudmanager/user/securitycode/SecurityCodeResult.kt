package com.milevex.cloudmanager.user.securitycode

/**
 * Result of a message code request: success hint or error message.
 */
data class SecurityCodeResult(
        val success: MessageCodeSuccessView? = null,
        val failure: String? = null
)
