/*
 * Callback through which Player reports each PLYState assignment.
 */
package com.milevex.cloudmanager.utils.audio

interface PlayerStateListener {
    fun change(state: PLYState)
}
