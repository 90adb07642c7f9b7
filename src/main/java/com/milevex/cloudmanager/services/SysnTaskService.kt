/*
 * Keeps asking a connected BLE device for its list by sending the same command every 1.5 seconds
 * from a daemon Timer started in onCreate and cancelled in onDestroy. It skips ticks while there
 * is no helper, no MAC address or no connection, or while recording. onBind returns null, so the
 * service can be started but not bound.
 */
package com.milevex.cloudmanager.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.blueconnect.BleModel
import java.util.Timer
import java.util.TimerTask

class SysnTaskService : Service() {
    // One timer per service instance, created with it and cancelled when it is destroyed.
    private val timer = Timer(true)

    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        val arr = arrayOf("APP+LIST")
        val period: Long = 1500
        timer.schedule(object : TimerTask() {
            override fun run() {
                // A failed send is swallowed so the Timer thread survives and later ticks still
                // run.
                try {
                    if (BleModel.bleToothUtil != null && Constant.macAddress.isNotEmpty()) {
                        if (Constant.isConnect && !Constant.isRecording) {
                            BleModel.bleToothUtil!!.send(arr[0])
                        }
                    }
                } catch (ex: java.lang.Exception) {

                }
            }
        }, 0, period)
    }
}
