/*
 * Playback states that Player reports to its PlayerStateListener.
 */
package com.milevex.cloudmanager.utils.audio

enum class PLYState {
    Playing,
    Resume,
    Pause,
    Stop,
    Error,
}
