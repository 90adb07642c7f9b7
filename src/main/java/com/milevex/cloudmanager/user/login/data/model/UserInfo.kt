/*
 * Holds a user's id, phone, name and avg as mutable strings, each defaulting to empty.
 */
package com.milevex.cloudmanager.user.login.data.model

data class UserInfo(var user_id: String="",
                    var phone: String="",
                    var name: String = "",
                    var avg: String = "")
