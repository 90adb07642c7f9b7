/*
 * Process-wide holder for one shared BleToothUtil, which is null until something assigns it.
 */
package com.milevex.cloudmanager.user.blueconnect

object BleModel  {
    var bleToothUtil: BleToothUtil? = null
}
