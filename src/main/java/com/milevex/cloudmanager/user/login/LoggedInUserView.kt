package com.milevex.cloudmanager.user.login

/**
 * User details shown after a successful login (the name the server returned).
 */
data class LoggedInUserView(
    val displayName: String
)
