/*
 * Drives the app's badge features end to end under Robolectric, with a scripted Bluetooth LE badge
 * and an in-process backend standing in for the device and the server. A test signs in and
 * installs one or more badges. It opens the connect screen through the bar's centre button, taps a
 * row to connect, then checks the bar's state (200 before any link, 300 once linked, 400 and 500
 * in the recording test), the status strips, dialogs, Constant's static fields and the backend's
 * stored devices and records. Constant, BleModel and the popup window keep static state that
 * outlives a test, so setup and teardown both run forget. Setup also waits out file-list loops
 * left by earlier tests before emptying the queues. The status service is started by hand from the
 * intent MainActivity issued, and destroyed afterwards.
 */
package com.milevex.cloudmanager.user.blueconnect

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alibaba.fastjson.JSONObject
import com.google.android.material.button.MaterialButton
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.TestSupport
import com.milevex.cloudmanager.TestSupport.waitUntil
import com.milevex.cloudmanager.initialize.TestApp
import com.milevex.cloudmanager.services.BlueToothStatusService
import com.milevex.cloudmanager.ui.MainActivity
import com.milevex.cloudmanager.ui.NullTextToast
import com.milevex.cloudmanager.ui.files.data.MyFileDB
import com.milevex.cloudmanager.ui.home.FileListFragment
import com.milevex.cloudmanager.ui.manager.ZebraTabLayoutInstance
import com.milevex.cloudmanager.ui.manager.view.tablayout.ZebraTabLayout
import com.milevex.cloudmanager.ui.rows
import com.milevex.cloudmanager.ui.texts
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.utils.ui.popupwindow.FileListPopupWindow
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stub.backend.Running
import stub.badge.Badge

/** J36-J40 (J16 at the end of J39): the badge over Bluetooth LE (stub.badge.Badge plays it), from the main screen and the connect screen. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NullTextToast::class])
class BadgeTest {
    /**
     * The Robolectric application: permissions are granted on it and the latest popup window is
     * read from its shadow.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The single stub backend of this sandbox, so devices and records added by earlier tests in
     * the same sandbox are still there.
     */
    private val backend = Running.backend
    /**
     * A getter, not a stored value: each access asks for the current default adapter, so every
     * test works on the adapter and shadow of its own run.
     */
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    @Before
    fun phone() {
        // Runs before the test as well as after it, so state left by tests of other classes that
        // share these statics is cleared too.
        forget()
        // Comes after forget: forget empties the queues, but a loop still finishing a job could
        // fill them again, so quietQueues waits for the loops and then empties them once more.
        quietQueues()
        // With Bluetooth on and scan, connect, location and storage permissions granted, the
        // connect screen can scan and link without a permission prompt.
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** Static state outlives a test (and services' timers poll whatever link is left): none is left. */
    @After
    fun forget() {
        // Destroying each started service stops its timer, so no poll reaches the next test's
        // link.
        polling.forEach { it.destroy() }
        polling.clear()
        // Disconnects before dropping the reference so the old link stops; the safe call covers
        // tests that never connected.
        BleModel.bleToothUtil?.disconnect()
        BleModel.bleToothUtil = null
        Constant.isConnect = false
        Constant.isRecording = false
        Constant.macAddress = ""
        Constant.blueName = ""
        Constant.recordList = ArrayList()
        Constant.recordMap = HashMap()
        Constant.zebraDeviceStateView = null
        Constant.backValue = -10; Constant.maxSize = -10; Constant.currentSize = -10f
        // Also clears the transfer queues and counters and resets isRecording and executorRecord.
        emptyQueues()
        FileListPopupWindow.create().clearFileStreamWindow()  // as MainActivity.onDestroy does
    }

    /**
     * The bar is a single shared instance, read afresh on each call so it is the one the current
     * MainActivity built.
     */
    private fun bar(): ZebraTabLayout = ZebraTabLayoutInstance.get()

    /** Draws the bar (tests draw no frames): its centre button's hit zone and the main screen's strip follow. */
    private fun drawBar() = bar().draw(Canvas(Bitmap.createBitmap(bar().width, bar().height, Bitmap.Config.ARGB_8888)))

    /** The centre button; its hit zone comes from the bar's first draw. */
    private fun pressCentre(release: Boolean = true) {
        // Draws before touching, since a press outside the hit zone from the first draw is not
        // taken as the centre button.
        val bar = bar()
        drawBar()
        val t = SystemClock.uptimeMillis()
        // Down and up land on the bar's middle point, 50 ms apart, which is a plain tap; with
        // release false only the down is sent, so the button stays held for the long-press path.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.width / 2f, bar.height / 2f, 0))
        if (release) bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bar.width / 2f, bar.height / 2f, 0))
    }

    /** The main screen; its centre button (state 200, "connect") opens the connect screen. */
    private fun openConnectScreen(): Pair<MainActivity, BlueToothConnectActivity> {
        // setup() takes the activity through create, start and resume, so the bar exists and shows
        // its initial state.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Checks that the bar offers connect before the press, so the press is expected to open
        // the connect screen rather than start a recording.
        assertEquals(200, bar().state)
        pressCentre()
        // Robolectric launches nothing itself: the intent the press started is replayed into a
        // real BlueToothConnectActivity.
        val intent = shadowOf(main).nextStartedActivity
        return main to Robolectric.buildActivity(BlueToothConnectActivity::class.java, intent).setup().get()
    }

    /**
     * A ListView has no child rows until it is measured and laid out, so this fixes it at 600 by
     * 2000 px first.
     */
    private fun ListView.rows(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 600, 2000)
        // Only rows that fit inside the 2000 px layout become children, so indexes here match
        // adapter positions just while the list starts at the top.
        return (0 until childCount).map { getChildAt(it) }
    }

    /**
     * Names come in the same order as rows(), so an index found here picks the matching row.
     */
    private fun ListView.names() = rows().map { it.findViewById<TextView>(R.id.device_name).text.toString() }

    /**
     * Collects the texts of a view tree depth first, in child order; views that are neither text
     * nor group add nothing, so a dialog's whole text can be searched.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /** Taps 连接 on the badge's row and waits for the link. */
    private fun connect(screen: BlueToothConnectActivity, badge: Badge) {
        val nearby = screen.findViewById<ListView>(R.id.blue_tooth_audio)
        // indexOf gives -1 when the badge was not found, and the row lookup then throws, so a
        // missing badge fails here.
        nearby.rows()[nearby.names().indexOf(badge.name)].findViewById<View>(R.id.connect).performClick()
        // Waits on both the flag and the bar, so later steps see the link recorded in Constant and
        // the bar switched to connected.
        waitUntil { Constant.isConnect && bar().state == 300 }
    }

    @Test
    fun connectScreenListsFoundAndSavedBadgesConnectsSavesTheBadgeAndDisconnects_aDeadOneShowsTheFailure() {
        val me = TestSupport.signIn()
        // A badge saved earlier for this account must appear in the saved-devices list, not in the
        // nearby one.
        backend.devices.add(me.id, "C0:00:00:00:00:09", "AI工牌-旧")
        val badge = Badge("AI-Badge-01", "C0:00:00:00:00:01").install()
        val second = Badge("AI-Badge-07", "C0:00:00:00:00:08").install()
        val phone = adapter.getRemoteDevice("C0:00:00:00:00:02")  // another device nearby: not a badge
        shadowOf(phone).setName("Phone-X")
        // A scan result for a device that is not a badge; the nearby list must leave it out.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(phone, null, -70, 0))

        val (main, screen) = openConnectScreen()
        val nearby = screen.findViewById<ListView>(R.id.blue_tooth_audio)
        val saved = screen.findViewById<ListView>(R.id.history_blue_device)
        // Compared as a set because the order in which the scan reports the two badges is not
        // fixed.
        assertEquals(setOf("AI-Badge-01", "AI-Badge-07"), nearby.names().toSet())
        // Taken once and reused below for the first badge's row, so the nearby list must keep its
        // order through the test.
        val at = nearby.names().indexOf("AI-Badge-01")
        // The saved list fills from a backend call after the screen opens, so it is awaited
        // instead of read at once.
        waitUntil { saved.adapter?.count == 1 }
        assertEquals(listOf("AI工牌-旧"), saved.names())

        connect(screen, badge)
        assertTrue(badge.connected)
        val strip = screen.findViewById<TextView>(R.id.zebra_state)
        assertEquals(View.VISIBLE, strip.visibility)
        // The strip shows placeholders for storage and battery until the status service has polled
        // the badge.
        assertEquals("AI-Badge-01  存储 --  电量 --", strip.text.toString())
        // Only the connected badge's row offers the clear-recordings button.
        assertEquals(View.VISIBLE, nearby.rows()[at].findViewById<View>(R.id.clear_record).visibility)
        // Connecting stores the badge with the backend; it follows the device added at the start,
        // so it is the second entry.
        waitUntil { backend.devices.of(me.id).size == 2 }
        assertEquals("C0:00:00:00:00:01" to "AI-Badge-01", backend.devices.of(me.id)[1].let { it.mac to it.name })

        // A tap on the connected badge offers to disconnect: the bar offers "connect" again, both strips hidden.
        nearby.performItemClick(nearby.rows()[at], at, 0)
        // The positive button of the dialog confirms the disconnect.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Disconnecting clears the link on another thread, so the badge, the strip and the bar are
        // awaited together.
        waitUntil { !badge.connected && strip.visibility == View.GONE && bar().state == 200 }
        assertFalse(Constant.isConnect)
        val mainStrip = main.findViewById<TextView>(R.id.zebraState)
        // The main screen's strip is updated as the bar draws, so the bar is drawn before the
        // strip is read.
        drawBar()
        assertEquals(View.GONE, mainStrip.visibility)

        // Another badge connects: both strips show it.
        connect(screen, second)
        drawBar()
        // Both strips now show the second badge, one on each screen.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(strip, mainStrip).map { it.visibility })
        assertEquals(listOf("AI-Badge-07  存储 --  电量 --", "AI-Badge-07  存储 --  电量 --"), listOf(strip, mainStrip).map { it.text.toString() })

        // A badge that doesn't answer: the failure dialog; the link it replaced is reported lost.
        badge.switchOff()
        // The index still points at the first badge's row, now switched off, so the connect
        // attempt cannot succeed.
        nearby.rows()[at].findViewById<View>(R.id.connect).performClick()
        // The failure dialog may not exist yet, so each step of the chain is null-safe and the
        // wait retries until its text appears.
        waitUntil { (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.window?.decorView?.texts()?.contains("连接失败") == true }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView.texts().contains("请检查蓝牙是否已开启，设备是否已开机"))
        // The dialog is shown from the main thread: the link's thread runs no looper of its own and is not held.
        assertTrue(ShadowLooper.getAllLoopers().none { it.thread.name.startsWith("badge-") })
        // The failed attempt also ends the second badge's link, and the bar returns to connect.
        waitUntil { !second.connected && bar().state == 200 }
        assertFalse(Constant.isConnect)
    }

    @Test
    fun aBadgeLostMidLinkTakesTheBarBackToConnectAndReportsTheWaitingTransfers() {
        TestSupport.signIn()
        val badge = Badge("AI-Badge-06", "C0:00:00:00:00:07").install()
        val main = connected(badge)
        // The waiting sync is added after connecting, so only the loss of the link can mark it
        // failed.
        Constant.waitSysn["20240503090000.wav"] = JSONObject()  // a sync waiting for the badge
        badge.switchOff()
        // The loss is noticed asynchronously: the wait covers both the bar going back to connect
        // and the alert card showing.
        waitUntil { bar().state == 200 && main.findViewById<View>(R.id.alertView).visibility == View.VISIBLE }
        assertFalse(Constant.isConnect)
        // The info line reports one failed file, matching the single entry put in waitSysn.
        assertEquals(listOf("蓝牙已断开", "1个文件传输失败"), listOf(R.id.alertTitle, R.id.alertInfo).map { main.findViewById<TextView>(it).text.toString() })
    }

    /** The poll service MainActivity starts, as the system would start it (destroyed after the test: its timer stops). */
    private fun startPolling(main: MainActivity) =
        Robolectric.buildService(BlueToothStatusService::class.java, shadowOf(main).nextStartedService).create().also { polling += it }

    /**
     * Services started by startPolling, kept so forget can destroy each of them.
     */
    private val polling = ArrayList<ServiceController<BlueToothStatusService>>()

    /**
     * Opens the connect screen and links the badge, returning only the main screen for tests that
     * need nothing else from the connect screen.
     */
    private fun connected(badge: Badge): MainActivity {
        val (main, screen) = openConnectScreen()
        connect(screen, badge)
        return main
    }

    @Test
    fun pollingShowsTheBadgesStorageAndBatteryOnBothStrips() {
        TestSupport.signIn()
        // A badge with 76% battery and 16 GB of storage; the strips are expected to show these
        // figures once polled.
        val badge = Badge("AI-Badge-02", "C0:00:00:00:00:03", battery = 76, totalGb = 16).install()
        // One 1000-byte file: 1000 bytes is far below a tenth of a GB, so storage reads 0.0/16.
        badge.store("20240501080000.opus", ByteArray(1000))
        val (main, screen) = openConnectScreen()
        connect(screen, badge)
        // Polling starts only after the link, using the service intent MainActivity issued.
        startPolling(main)
        // Every 2.5 s one of LIST, LIST, LIST, T, BAT, SIZE: all are answered within 15 s.
        val strips = listOf(main.findViewById<TextView>(R.id.zebraState), screen.findViewById<TextView>(R.id.zebra_state))
        // Six polls at 2.5 s take 15 s; the 25 s limit leaves room for an answer that misses its
        // first turn.
        waitUntil(25_000) { badge.clockSet && strips.all { it.text.toString() == "AI-Badge-02  存储 0.0/16  电量 76%" } }
        // The file list reported by the badge is stored as plain file names in
        // Constant.recordList.
        assertEquals(listOf("20240501080000.opus"), Constant.recordList)
    }

    @Test
    fun centreButtonRecordsTheBannerPausesAndResumesALongPressSavesAndTheListShowsIt() {
        val me = TestSupport.signIn()
        val badge = Badge("AI-Badge-03", "C0:00:00:00:00:04").install()
        val main = connected(badge)
        // MainActivity's frame holds a fragment whose child frame, with the same id, holds the
        // FileListFragment whose recycler shows the recordings.
        val list = (main.supportFragmentManager.findFragmentById(R.id.frameLayout)!!.childFragmentManager
            .findFragmentById(R.id.frameLayout) as FileListFragment).requireView().findViewById<RecyclerView>(R.id.recycler)

        // With the bar in state 300 a tap starts a recording rather than opening the connect
        // screen.
        pressCentre()
        waitUntil { bar().state == 400 }
        // The badge's current recording name plus .wav is the name the app uses for the backend
        // record and the list.
        val name = badge.recording + ".wav"
        // The backend record is created when recording starts, before anything is stopped.
        waitUntil { backend.records.byFile(me.id, name) != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))  // the banner follows 1.5 s after the tap
        val banner = Constant.topView
        val button = banner.findViewById<Button>(R.id.btnView)
        assertEquals(listOf(name, "录音中...", "暂停录音"), listOf(R.id.fileName, R.id.runBoolean, R.id.btnView).map { banner.findViewById<TextView>(it).text.toString() })
        assertEquals(View.VISIBLE, banner.visibility)

        // The banner button pauses the recording: the bar moves to 500 and the badge reports
        // paused.
        button.performClick()
        waitUntil { bar().state == 500 && badge.isPaused }
        assertEquals("继续录音", button.text.toString())
        // A second click resumes, and the bar returns to 400.
        button.performClick()
        waitUntil { bar().state == 400 && !badge.isPaused }

        pressCentre(release = false)  // held: the ring fills in 1.5 s
        // Advances the main clock 1.6 s, past the 1.5 s the ring takes to fill, so the hold counts
        // as a long press that saves the recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        waitUntil { bar().state == 300 && badge.recording == null }
        // The badge keeps the finished recording under the .opus name; the app refers to it as
        // .wav.
        assertEquals(setOf(name.replace(".wav", ".opus")), badge.files().keys)
        // Saving sets the record's end time on the backend and adds the recording to the list,
        // both awaited before the banner is checked.
        waitUntil { backend.records.byFile(me.id, name)!!.endTime != null && list.rows().texts(R.id.fileName) == listOf(name) }
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun theListFetchesTheBadgesRecordingDecodesItToWavShowsItInTheQueueAndUploadsIt() {
        val me = TestSupport.signIn()
        val name = "20240501093000"
        // The record exists on the server with no audio, which marks the badge file of the same
        // name as one to fetch.
        backend.records.create(me.id, "$name.wav", 1_714_527_000_000L)  // started on the badge, not synced
        // 32000 bytes of 16-bit mono PCM at 16 kHz are 16000 samples, one second of sound; the
        // stub decoder copies them unchanged.
        val sound = ByteArray(32_000) { (it * 7).toByte() }
        val badge = Badge("AI-Badge-04", "C0:00:00:00:00:05").install().apply { store("$name.opus", sound) }
        val main = connected(badge)
        startPolling(main)
        // Waits until a poll has listed the badge's single file.
        waitUntil { Constant.recordList == listOf("$name.opus") }
        val fragment = main.supportFragmentManager.findFragmentById(R.id.frameLayout)!!.childFragmentManager
            .findFragmentById(R.id.frameLayout) as FileListFragment
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called directly; no swipe gesture is needed.
        val swipe = fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeNewRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

        val card = main.findViewById<TextView>(R.id.alertTitle)
        // Fetch, decode and queueing take several polls and background jobs, so the limit is 30 s.
        waitUntil(30_000) { card.text.toString() == "已完成所有传输任务（1/1）" }
        // The database holds one row for the file; single() fails on none or on duplicates.
        val row = MyFileDB(app, me.id).selectAllRecord("$name.wav").single()
        assertEquals(7, row.status)
        // The WAV sits beside the fetched file, at the same path with the .opus suffix replaced.
        val wav = File(row.path.replace(".opus", ".wav")).readBytes()
        assertEquals("RIFF", String(wav, 0, 4))
        // A 44-byte WAV header precedes the data, so the bytes after it must equal the sound the
        // badge stored.
        assertArrayEquals(sound, wav.copyOfRange(44, wav.size))

        // Tapping the alert card opens the transfer queue popup.
        main.findViewById<View>(R.id.alertView).performClick()
        val queue = shadowOf(app).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.streamListView).rows()
        assertEquals(listOf("$name.wav"), queue.texts(R.id.fileName))
        assertEquals(listOf("传输完成"), queue.texts(R.id.fileState))
        // A lambda, so each check finds the button again after the recycler rebinds the row.
        val button = { fragment.requireView().findViewById<RecyclerView>(R.id.recycler).rows().single().findViewById<MaterialButton>(R.id.button) }
        waitUntil { button().text.toString() == "上传" && button().isEnabled }

        // J16 from here: the decoded WAV goes up.
        button().performClick()
        // The upload is done when the button moves on to the next action; the backend then holds
        // exactly the WAV bytes.
        waitUntil(20_000) { button().text.toString() == "分析" }
        assertArrayEquals(wav, backend.records.byFile(me.id, "$name.wav")!!.audio)
    }

    @Test
    fun clearingTheBadgeWarnsOfUnsyncedRecordingsThenDeletesEachOne() {
        val me = TestSupport.signIn()
        // On the server but not uploaded, so this badge file is counted as unsynced.
        backend.records.create(me.id, "20240502100000.wav", 1_714_615_200_000L)  // on the server, not uploaded
        val badge = Badge("AI-Badge-05", "C0:00:00:00:00:06").install()
        // Three files, only the first of which has a server record.
        listOf("20240502100000", "20240502110000", "20240502120000").forEach { badge.store("$it.opus", ByteArray(100)) }
        val (main, screen) = openConnectScreen()
        connect(screen, badge)
        startPolling(main)
        // The warning depends on the unsynced entry, so the test waits for the poll that fills
        // unUpload as well as for the full list.
        waitUntil { Constant.recordList.size == 3 && Constant.unUpload.containsKey("20240502100000.wav") }

        // Only one badge is nearby, so its row is the first.
        screen.findViewById<ListView>(R.id.blue_tooth_audio).rows()[0].findViewById<View>(R.id.clear_record).performClick()
        val warning = shadowOf(app).latestPopupWindow.contentView
        // The warning appears because one of the badge's files is still unsynced.
        assertEquals("系统检测到工牌内存有尚未同步的录音 删除后将无法进行同步 是否继续？", warning.findViewById<TextView>(R.id.infoView).text.toString())
        warning.findViewById<View>(R.id.okView).performClick()
        // Runs main-thread work posted by the confirm before the deletes are awaited.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        // Each file is deleted on the badge in turn; the test waits until none are left.
        waitUntil { badge.files().isEmpty() }
        assertEquals("录音清理完成", ShadowToast.getTextOfLatestToast())
    }

    companion object {
        /**
         * Each FileListFragment runs a loop over Constant's queues until it is destroyed, and tests
         * destroy none: TestApp cancels earlier tests' loops as a test starts. A loop half way
         * through a job finishes it first (it could mark the badge busy, isRecording and
         * blueFileName, under this test): wait for them (a job takes at most about 4 s; one whose
         * main-thread step Robolectric's reset dropped never ends, and does nothing more). Then
         * the queues and transfer counters start empty.
         */
        fun quietQueues() {
            // Waits at most 5 s; after that the remaining loops are given up on and the queues are
            // cleared anyway.
            val deadline = System.currentTimeMillis() + 5000
            while (TestApp.endedLoops.any { !it.isCompleted } && System.currentTimeMillis() < deadline) {
                // Running main-thread tasks lets a loop whose job waits on the main thread finish
                // it.
                ShadowLooper.idleMainLooper()
                Thread.sleep(20)
            }
            // The loops of earlier tests are forgotten, so the next test waits only for loops it
            // ends itself.
            TestApp.endedLoops.clear()
            Constant.isEncoding = false
            emptyQueues()
        }

        private fun emptyQueues() {
            // Empties the waiting, encode, queue and rate maps and the loop lists, then zeroes the
            // finish counters and the total duration, so counts such as the completed-transfers
            // card start from zero.
            listOf(Constant.waitSysn, Constant.waitEncode, Constant.queueMap, Constant.sysnRate).forEach { it.clear() }
            Constant.loopDatas.clear()
            Constant.encodeLoopDatas.clear()
            Constant.sysnFinish = 0; Constant.encodeFinish = 0; Constant.totalDuration = 0
            Constant.isRecording = false
            Constant.executorRecord = null
        }
    }
}
