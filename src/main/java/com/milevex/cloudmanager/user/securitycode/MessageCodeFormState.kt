package com.milevex.cloudmanager.user.securitycode

/**
 * Validation state of the phone number form used to request a message code.
 */
data class MessageCodeFormState(
        val phoneNumberError: Int? = null,
        val isPhoneNumberValid: Boolean = false
)
