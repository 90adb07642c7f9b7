/*
 * Checks three services against a simulated badge reached over Robolectric Bluetooth. A link is
 * opened and, once connected, published through BleModel and Constant. SysnTaskService, then
 * BlueToothStatusService, must keep Constant.recordList matching the badge's stored files and stop
 * asking once destroyed. Each badge event sent over the link must start WhiteService, whose
 * foreground notification text follows the event.
 */
package com.milevex.cloudmanager.services

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.app.Notification
import com.milevex.cloudmanager.TestSupport
import com.milevex.cloudmanager.TestSupport.waitUntil
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.blueconnect.BleModel
import com.milevex.cloudmanager.user.blueconnect.BleToothUtil
import com.milevex.cloudmanager.user.blueconnect.BleUtil
import com.milevex.cloudmanager.user.blueconnect.BadgeTest
import org.junit.After
import org.junit.Before
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.badge.Badge

/** J41: SysnTaskService, which nothing in the app starts, started by hand, and BlueToothStatusService; WhiteService, which the badge's link starts. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun quiet() = BadgeTest.quietQueues()

    @After
    fun forget() {
        // BleModel and Constant are static, so the link and its state are cleared after each test
        // before the next one runs.
        BleModel.bleToothUtil?.disconnect()
        BleModel.bleToothUtil = null
        Constant.isConnect = false
        Constant.macAddress = ""
        Constant.recordList = ArrayList()
    }

    @Test
    fun syncTaskServiceKeepsTheBadgesListAndWhiteServiceShowsTheRecordingState() {
        TestSupport.signIn()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val badge = Badge("AI-Badge-09", "C0:00:00:00:00:19").install().apply { store("a.opus", ByteArray(10)) }
        val link = BleToothUtil(app).apply {
            init()
            connect(badge.address, object : BleUtil.CallBack {
                override fun StateChange(state: Int, newState: Int) {
                    // The link is published only on STATE_CONNECTED; the waitUntil below depends
                    // on Constant.isConnect being set here.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        BleModel.bleToothUtil = this@apply
                        Constant.macAddress = badge.address
                        Constant.isConnect = true
                    }
                }

                override fun ReadValue(s: String?) {}
            })
        }
        waitUntil { Constant.isConnect }
        // The answers arrive from other threads, so each check runs the main looper until the list
        // catches up.
        val sync = Robolectric.buildService(SysnTaskService::class.java).create()
        waitUntil { Constant.recordList == listOf("a.opus") }
        badge.store("b.opus", ByteArray(10))
        waitUntil { Constant.recordList == listOf("a.opus", "b.opus") }
        // A destroyed service's timer asks no more (the status service asks at once, then every 2.5 s).
        sync.destroy()
        val status = Robolectric.buildService(BlueToothStatusService::class.java).create()
        badge.store("c.opus", ByteArray(10))
        waitUntil { Constant.recordList.size == 3 }
        status.destroy()
        TestSupport.idle(300)  // an answer already on its way
        badge.store("d.opus", ByteArray(10))
        // 3.5 s is longer than the status service's 2.5 s interval, so if either timer still
        // asked, d.opus would appear in the list.
        TestSupport.idle(3500)
        assertEquals(listOf("a.opus", "b.opus", "c.opus"), Constant.recordList)

        // The link starts WhiteService at each badge event: connected, recording, saved, lost.
        link.send("APP+STA")
        waitUntil { Constant.isRecording }
        link.send("APP+SAVE")
        waitUntil { !Constant.isRecording }
        badge.switchOff()
        val starts = ArrayList<Intent>()
        // Started services queue up in the shadow app; each pass drains that queue into starts
        // until the four events (connected, recording, saved, lost) have arrived.
        waitUntil { generateSequence { shadowOf(app).nextStartedService }.forEach { starts += it }; starts.size >= 4 }
        assertTrue(starts.all { it.component!!.className == WhiteService::class.java.name })
        // One service instance gets each intent in turn with start ids 1 to 4, and after each
        // start the text of its latest foreground notification is read.
        val white = Robolectric.buildService(WhiteService::class.java, starts[0]).create().startCommand(0, 1)
        val shown = { shadowOf(white.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT) }
        assertEquals(listOf("正在运行...", "正在录音...", "结束录音...", "蓝牙意外断开..."),
            starts.mapIndexed { i, intent -> white.withIntent(intent).startCommand(0, i + 1); shown() })
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Four starts leave one notification, so each start replaces the one before it rather than
        // adding another.
        assertEquals(1, shadowOf(manager).allNotifications.size)
        white.destroy()
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }
}
