/*
 * Foreground service that shows a status notification matching the STATE extra of its most recent
 * start intent. Each onStartCommand stores that state and rebuilds the notification under one id
 * fixed for the service instance, so repeated starts update a single notification instead of
 * adding more. onDestroy removes it.
 */
package com.milevex.cloudmanager.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.milevex.cloudmanager.R
import java.util.Random

class WhiteService : Service() {
    val manager: NotificationManager by lazy {
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }
    /**
     * Last STATE extra: 0 running, 1 recording, 2 recording ended, 3 Bluetooth lost; any other
     * value gives empty text.
     */
    var mStart=0
    /**
     * Chosen once per instance, so every update replaces the same notification and onDestroy
     * cancels that one.
     */
    val notificationId: Int by lazy {
        Random().nextInt()
    }

    override fun onCreate() {
        super.onCreate()

    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
       // A null intent keeps the previous state instead of resetting it to 0.
       if(intent!=null){
           mStart=intent.getIntExtra("STATE",0)
       }
        createNotification()
        return super.onStartCommand(intent, flags, startId)
    }

    private fun createNotification() {

        //判断Build.VERSION.SDK_INT是不是大于Android O (26)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //这里对 NotificationChannel进行初始化，第一个参数 id 就是我们创建渠道的唯一标识，
            // 第二个参数是对渠道的名称（用户可见），第三个参数是通知重要程度，这里我们设置为高重要程度
            val channel = NotificationChannel("1", "Zebra Front Desk", NotificationManager.IMPORTANCE_HIGH)
            //为创建的渠道设置一些属性，这里设置了震动效果
            channel.enableVibration(true)
            //设置不在桌面图标右上角展示小红点
            channel.setShowBadge(false)

            //最后在notificationmanager中创建该通知渠道
            manager.createNotificationChannel(channel)
        }

        val state:String=when(mStart){
            0-> "正在运行..."
            1->"正在录音..."
            2->"结束录音..."
            3->"蓝牙意外断开..."
            else-> ""
        }


        // Channel id "1" has to match the channel created above; on Android O and later a
        // notification posted to a channel that does not exist is not shown.
        val builder = NotificationCompat.Builder(this, "1")

        //下载栏通知 进度条，和MAX值，Indeterminate是不是一个进度
        // Set before build(), or the posted notification lacks it.
        if (mStart==1) {
            // Indeterminate, so the 80 of 100 is ignored and only a moving bar appears while
            // recording.
            builder.setProgress(100, 80, true)
        }

            val notification = builder
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentTitle("云店长")
                .setContentText(state)
                .setContentInfo("Content Info")
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE) //设置使用默认的声音和震动
                .setTicker("云店长正在运行") //设置等待时显示内容
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC) //Notification添加了一个属性可见性，这个属性有3个值：
                //VISIBILITY_PUBLIC显示全部通知内容
                //VISIBILITY_PRIVATE只显示图标、标题
                //VISIBILITY_SECRET不显示任何内容，包括图标
                .setOnlyAlertOnce(true) //该通知只能声音/震动一次
                .setOngoing(true)
                .setBadgeIconType(Notification.BADGE_ICON_NONE)
                .setNumber(-10)

                .build()

        builder.setPublicVersion(notification)

        // On O and later a service started in the foreground must call startForeground soon after
        // starting, so there the notification is tied to the service; older versions only post it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(notificationId, notification)
        else
            manager.notify(notificationId, notification)
    }

    override fun onBind(intent: Intent?): IBinder {
        throw UnsupportedOperationException("Not yet implemented")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Needed on older versions, where notify posted the notification independently of the
        // service's lifetime.
        manager.cancel(notificationId)
    }
}
