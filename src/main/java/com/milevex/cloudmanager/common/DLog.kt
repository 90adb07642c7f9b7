package com.milevex.cloudmanager.common

/**
 * Callers still evaluate their arguments even though nothing is logged.
 */
class DLog {

    companion object {
        // Logging is disabled; calls are accepted and ignored.
        fun log(vararg arg: Any?) {
        }
    }
}
