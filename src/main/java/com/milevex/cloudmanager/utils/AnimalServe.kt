package com.milevex.cloudmanager.utils

/**
 * Every flag defaults to false; instances compare by value.
 */
data class AnimalServe(val Enter: Boolean = false, val Exit: Boolean = false, val Return: Boolean = false, val Reenter: Boolean = false)
