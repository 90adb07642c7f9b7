/*
 * Declares a three-value enum with no fields or behavior of its own.
 */
package com.milevex.cloudmanager.utils

enum class Animal {
    Explode,
    Slide,
    Fade
}
