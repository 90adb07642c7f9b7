package com.milevex.cloudmanager.user.securitycode

/**
 * Hint (string resource id) shown to the UI after a message code request.
 */
data class MessageCodeSuccessView(
        val hint: Int
)
