/*
 * Drives MainActivity under Robolectric through its shell: the home tabs, the bottom bar, the
 * transfer card and popup, back-to-exit, the Bluetooth-then-location permission requests, the
 * recordings list's queue loop, the update dialog and the re-sending of stored start/end rows.
 * Each test signs in through TestSupport and seeds the shared stub backend, and sometimes a
 * MyFileDB row. It then launches the activity and polls with TestSupport.waitUntil, because the
 * screens fill in after launch. Static state in Constant (queues, counters, version, isConnect) is
 * set before launch in the tests that depend on it. Touches go through tap, which presses at a
 * chosen x on a view's vertical middle.
 */
package com.milevex.cloudmanager.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.*
import android.widget.*
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.flyco.tablayout.CommonTabLayout
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.TestSupport
import com.milevex.cloudmanager.ui.files.DataFragment
import com.milevex.cloudmanager.ui.files.data.MyFileDB
import com.milevex.cloudmanager.ui.home.FileListFragment
import com.milevex.cloudmanager.ui.home.HomeV2Fragment
import com.milevex.cloudmanager.ui.manager.view.tablayout.ZebraTabLayout
import com.milevex.cloudmanager.ui.mine.MineV2Fragment
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.blueconnect.Records
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stub.backend.Running
import com.milevex.cloudmanager.version.UpdateVersionDialog
import java.io.File
import java.net.URL

/** J11 the main shell, J09 the update check, J19 re-sending failed start/end events. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NullTextToast::class])
class MainShellTest {
    /**
     * The application context: the seeded WAV lives in its filesDir, and its shadow reports the
     * latest popup window shown.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One stub backend shared by every test here, so releases or records a test adds stay for the
     * others unless it removes them.
     */
    private val backend = Running.backend

    /**
     * Creates, starts and resumes a fresh MainActivity through setup(); each call gives a new
     * instance, which lets the update test launch twice.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The fragment now in the frameLayout container; used on both the activity's manager and
     * HomeV2Fragment's child manager, since both host their pages under that id.
     */
    private fun FragmentManager.shown() = findFragmentById(R.id.frameLayout)

    /**
     * A down and then an up 50 ms later at the same point, so the view sees one tap; y is always
     * the vertical middle, so only x chooses which part of a bar is hit.
     */
    private fun tap(view: View, x: Float) {
        val t = System.currentTimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, view.height / 2f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, view.height / 2f, 0))
    }

    @Test
    fun shellShowsHomeTabsMineTheTransferCardAndExitsOnDoubleBack() {
        val me = TestSupport.signIn()
        // A recording the badge already handed over (local row, status 1) that the server still
        // lists as not uploaded: the list queues it and the card reports the transfer.
        val name = "20240501093000.wav"
        // The server's copy of the recording, with the same file name and a start time in
        // milliseconds.
        backend.records.create(me.id, name, 1714527000000L)
        // A real file at the path the local row stores; its 64 zero bytes are never read by the
        // test.
        val wav = File(app.filesDir, name).apply { writeBytes(ByteArray(64)) }
        // The database is opened only for this insert and closed at once; the activity reads the
        // row from the same per-user database.
        MyFileDB(app, me.id).apply { insert(Records("r-$name", name, "1714527000000", "", 2, 1, wav.path)) }.close()
        // Empties the static encode and sync queues and zeroes their counters, so the card's 1/1
        // count starts from nothing left by an earlier test.
        Constant.waitEncode.clear(); Constant.waitSysn.clear(); Constant.encodeFinish = 0; Constant.sysnFinish = 0

        val main = launch()
        val home = main.supportFragmentManager.shown() as HomeV2Fragment
        val tabs = home.requireView().findViewById<CommonTabLayout>(R.id.tabLayout)
        assertEquals(listOf("文件", "数据"), (0..1).map { tabs.getTitleView(it).text.toString() })
        // The file list is added to Home's child container after launch, so the test waits for it
        // instead of asserting at once.
        TestSupport.waitUntil { home.childFragmentManager.shown() is FileListFragment }

        val card = main.findViewById<View>(R.id.alertView)
        // The card shows only once the queued recording is reported, so this polls.
        TestSupport.waitUntil { card.visibility == View.VISIBLE }
        val title = main.findViewById<TextView>(R.id.alertTitle).text.toString()
        // Both titles are accepted because the transfer may be running or already done when the
        // title is read; the title doubles as the failure message.
        assertTrue(title, title.startsWith("正在传输并处理录音") || title == "已完成所有传输任务（1/1）")
        card.performClick()
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        // The popup's list must hold exactly the seeded recording; rows() lays it out first, since
        // tests draw no frames.
        assertEquals(listOf(name), popup.contentView.findViewById<RecyclerView>(R.id.streamListView).rows().texts(R.id.fileName))
        popup.contentView.findViewById<View>(R.id.closeView).performClick()
        assertFalse(popup.isShowing)

        ((tabs.getChildAt(0) as ViewGroup).getChildAt(1)).performClick()
        TestSupport.waitUntil { home.childFragmentManager.shown() is DataFragment }

        val container = main.findViewById<ViewGroup>(R.id.container)
        // The bottom bar is found by type among the container's direct children; single() fails if
        // there is none or more than one.
        val bar = (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<ZebraTabLayout>().single()
        // Five pixels from the right edge hits the rightmost tab and five from the left the
        // leftmost, clear of the centre button.
        tap(bar, bar.width - 5f)
        TestSupport.waitUntil { main.supportFragmentManager.shown() is MineV2Fragment }
        tap(bar, 5f)
        TestSupport.waitUntil { main.supportFragmentManager.shown() is HomeV2Fragment }

        // First back only shows the toast and keeps the activity; a second back right after it
        // finishes the activity.
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(main.isFinishing)
    }

    /** The bar (the activity's ZebraTabLayout), drawn once: its centre button's hit zone comes from the first draw. */
    private fun bar(main: MainActivity): ZebraTabLayout {
        val container = main.findViewById<ViewGroup>(R.id.container)
        val bar = (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<ZebraTabLayout>().single()
        // Drawing into an offscreen bitmap of the bar's own size gives it the first draw its
        // centre hit zone needs; createBitmap throws if either size is zero.
        bar.draw(Canvas(Bitmap.createBitmap(bar.width, bar.height, Bitmap.Config.ARGB_8888)))
        return bar
    }

    @Test
    fun connectWithoutPermissionsAsksForBluetoothAndThenForForegroundLocation() {
        TestSupport.signIn()
        // Nothing is connected, so the centre button goes down the permission path.
        Constant.isConnect = false
        val main = launch()
        val bar = bar(main)
        tap(bar, bar.width / 2f)
        val bluetooth = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
        // Granted in the shadow as well, so later permission checks see them held; the callback
        // alone changes nothing in the shadow.
        shadowOf(app).grantPermissions(*bluetooth)
        // Replays the system's answer to the Bluetooth request with all three granted.
        main.onRequestPermissionsResult(1001, bluetooth, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        // The request made after that answer: code 2, with fine and then coarse location, in that
        // order.
        val location = shadowOf(main).lastRequestedPermission
        assertEquals(2, location.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            location.requestedPermissions.toList())
    }

    @Test
    fun theRecordingsListsQueueLoopEndsWithTheListAndStartsAgainWithIt() {
        TestSupport.signIn()
        // A job with no work (polled and dropped): whether a loop takes it within a second.
        val served = {
            val probe = hashMapOf("flag" to "", "name" to "probe")
            Constant.encodeLoopDatas.offer(probe)
            val deadline = System.currentTimeMillis() + 1000
            while (probe in Constant.encodeLoopDatas && System.currentTimeMillis() < deadline) {
                // Runs posted main-thread work so a loop that hands work to the main thread can
                // move on.
                ShadowLooper.idleMainLooper()
                Thread.sleep(20)
            }
            !Constant.encodeLoopDatas.remove(probe)
        }
        // The controller is kept, not just the activity, so the test can pause, stop and destroy
        // it at the end.
        val shell = Robolectric.buildActivity(MainActivity::class.java).setup()
        val home = shell.get().supportFragmentManager.shown() as HomeV2Fragment
        TestSupport.waitUntil { home.childFragmentManager.shown() is FileListFragment }
        // served() offers a probe and polls for up to a second; it is true only when the probe
        // left the queue, and otherwise it removes the probe itself, so the next check starts from
        // a clean queue.
        assertTrue(served())

        // The 数据 tab takes the list's place (destroyed); back on 文件 the same list starts again.
        val tabs = home.requireView().findViewById<CommonTabLayout>(R.id.tabLayout)
        ((tabs.getChildAt(0) as ViewGroup).getChildAt(1)).performClick()
        TestSupport.waitUntil { home.childFragmentManager.shown() is DataFragment }
        // Gives the destroyed list's loop 300 ms to stop before the next probe is offered.
        TestSupport.idle(300)
        assertFalse(served())
        ((tabs.getChildAt(0) as ViewGroup).getChildAt(0)).performClick()
        TestSupport.waitUntil { home.childFragmentManager.shown() is FileListFragment }
        assertTrue(served())

        // Full teardown of the activity; after it no loop may take a probe.
        shell.pause().stop().destroy()
        TestSupport.idle(300)
        assertFalse(served())
    }

    @Test
    fun aNewerVersionOffersTheUpdateDialogAndItsDownloadLink() {
        TestSupport.signIn()
        // The bytes served as the release file; the download link must return exactly these.
        val apk = "apk-2".toByteArray()
        try {
            // The installed versionCode is 1: an equal one asks nothing.
            backend.records.publish("android", 1, "1.0.1", "小修正", apk)
            // Cleared so the wait below knows the check has run and stored the published version
            // name.
            Constant.version = ""
            launch()
            TestSupport.waitUntil { Constant.version == "1.0.1" }
            // Fails only if the latest dialog is an UpdateVersionDialog and is showing.
            assertFalse(ShadowDialog.getLatestDialog() is UpdateVersionDialog && ShadowDialog.getLatestDialog().isShowing)

            backend.records.publish("android", 2, "1.1.0", "新增录音分析", apk)
            val main = launch()
            TestSupport.waitUntil { ShadowDialog.getLatestDialog() is UpdateVersionDialog }
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(listOf("发现新版本 V1.1.0", "新增录音分析"),
                listOf(R.id.versionText, R.id.contentText).map { dialog.findViewById<TextView>(it).text.toString() })
            // Update closes the dialog and starts an ACTION_VIEW activity whose data is the
            // download URL; reading that URL must give the published bytes.
            dialog.findViewById<View>(R.id.updateBtn).performClick()
            assertFalse(dialog.isShowing)
            val view = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertArrayEquals(apk, URL(view.dataString).readBytes())
        } finally {
            // In finally, so the shared backend offers no release to later tests even when an
            // assertion fails.
            backend.records.releases.remove("android")
        }
    }

    @Test
    fun failedStartAndEndEventsAreSentAgainAndLeaveOnlyOnceAccepted() {
        val me = TestSupport.signIn()
        val records = backend.records
        // Server record of a.wav starting at 1_000_000 ms.
        records.create(me.id, "a.wav", 1_000_000L)
        val db = MyFileDB(app, me.id)
        db.insert(Records("1", "b.wav", "2000000", "7", 0))   // start not yet accepted
        db.insert(Records("2", "a.wav", "1090000", "", 1))    // end of a recording the server knows
        db.insert(Records("3", "c.wav", "3000000", "", 1))    // end of one it doesn't: refused
        // Names of the rows still in the local database; a row leaves once the server accepts it.
        val pending = { db.selectAll().map { it.name } }

        launch()
        TestSupport.waitUntil { records.byFile(me.id, "b.wav") != null && records.byFile(me.id, "a.wav")!!.endTime != null }
        // b's start comes from the row's start text "2000000".
        assertEquals(2_000_000L, records.byFile(me.id, "b.wav")!!.startTime)
        // a's length is end minus start: 1_090_000 − 1_000_000 = 90_000 ms, stored as 90 s.
        assertEquals(90, records.byFile(me.id, "a.wav")!!.fileTime)
        // Only c stays, because the server has no record of it.
        TestSupport.waitUntil { pending() == listOf("c.wav") }

        // Once the server knows c, the next start sends its end again and the row leaves.
        records.create(me.id, "c.wav", 2_940_000L)
        // A second launch sends the pending rows again.
        launch()
        // c's end of 3_000_000 against its new start of 2_940_000 gives 60_000 ms = 60 s, and the
        // database empties.
        TestSupport.waitUntil { records.byFile(me.id, "c.wav")!!.fileTime == 60 && pending().isEmpty() }
        db.close()
    }
}
