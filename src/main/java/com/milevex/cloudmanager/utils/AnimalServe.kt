/*
 * Immutable holder of four independent boolean flags, each defaulting to false.
 */
package com.milevex.cloudmanager.utils

data class AnimalServe(val enter: Boolean = false, val exit: Boolean = false, val `return`: Boolean = false, val reenter: Boolean = false)
