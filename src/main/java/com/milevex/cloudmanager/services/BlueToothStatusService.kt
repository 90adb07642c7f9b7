/*
 * Polls a connected BLE device for status by sending one command every 2.5 seconds, rotating
 * through a fixed list of six commands. Sending happens only while a BLE helper exists, a MAC
 * address is set, the link is up and no recording runs. The timer starts in onCreate and stops in
 * onDestroy. cycleNum lives across ticks, so after a pause the rotation resumes where it stopped.
 */
package com.milevex.cloudmanager.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.milevex.cloudmanager.common.todayWithYMDHMS
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.blueconnect.BleModel
import java.util.Timer
import java.util.TimerTask

class BlueToothStatusService : Service() {
    private var cycleNum = 0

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
        val arr = arrayOf("APP+LIST", "APP+LIST", "APP+LIST", "APP+T+", "APP+BAT", "APP+SIZE")
        val period: Long = 2500
        //每2.5秒执行一次
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Exceptions are swallowed because an uncaught one would end the Timer thread and
                // stop all later ticks.
                try {
                    if (BleModel.bleToothUtil != null && Constant.macAddress.isNotEmpty()) {
                        if (Constant.isConnect && !Constant.isRecording) {
                            // Wraps after the sixth entry: ticks send LIST, LIST, LIST, T+, BAT,
                            // SIZE, then LIST again, so LIST goes out three times in each
                            // 15-second round.
                            if (cycleNum == 6)
                                cycleNum = 0
                            // Only the time command carries a payload, which is the current
                            // timestamp appended to the prefix.
                            if (arr[cycleNum].startsWith("APP+T"))
                                BleModel.bleToothUtil!!.send(arr[cycleNum] + todayWithYMDHMS())
                            else
                                BleModel.bleToothUtil!!.send(arr[cycleNum])
                            cycleNum++
                        }
                    }

                } catch (ex: java.lang.Exception) {

                }
            }
        }, 0, period)
    }
}
