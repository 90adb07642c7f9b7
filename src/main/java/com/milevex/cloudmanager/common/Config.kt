/*
 * Reports whether the fixed flavor constant equals "prod", which it does.
 */
package com.milevex.cloudmanager.common

val isOnline: Boolean
    get() = SHIP_FLAVOR == "prod"

private const val SHIP_FLAVOR = "prod"
