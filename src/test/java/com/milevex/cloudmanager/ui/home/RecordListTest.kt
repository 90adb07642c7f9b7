/*
 * Robolectric tests for the record list fragment. Each test signs in, seeds recordings for that
 * account in Running.backend's records, and opens the list with openRecordList. It then drives the
 * list's views by clicks, raw touch events and the refresh listener, and checks row order, button
 * labels per status, sort toggling, rename, delete and the queueing of a badge recording. The rows
 * and names helpers re-read the RecyclerView on every call, so they always see the current adapter
 * contents. Loading runs asynchronously, so every check after an action waits through
 * TestSupport.waitUntil.
 */
package com.milevex.cloudmanager.ui.home

import android.os.SystemClock
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.TestSupport
import com.milevex.cloudmanager.ui.openRecordList
import com.milevex.cloudmanager.ui.NullTextToast
import com.milevex.cloudmanager.ui.rows
import com.milevex.cloudmanager.ui.texts
import com.milevex.cloudmanager.ui.files.data.MyFileDB
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.blueconnect.Records
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stub.backend.Account
import stub.backend.Records as ServerRecords
import stub.backend.Running
import java.io.File
import java.util.concurrent.TimeUnit

/** J12 the recordings list, J13 rename, J14 delete: FileListFragment (type 3) in the main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NullTextToast::class])
class RecordListTest {
    private val app = RuntimeEnvironment.getApplication()
    private val records = Running.backend.records
    /**
     * Fixed start time in milliseconds. The record helper adds whole minutes to it, so minute 3
     * gives base + 180000, and a higher minute always means a later recording.
     */
    private val base = 1_714_500_000_000L


    private fun rows(list: FileListFragment) = list.requireView().findViewById<RecyclerView>(R.id.recycler).rows()

    private fun names(list: FileListFragment) = rows(list).texts(R.id.fileName)

    /**
     * The file name is "<account id>-<name>.wav". The assertions rebuild names with the same
     * pattern, so they match whatever id signIn returns.
     */
    private fun record(me: Account, name: String, minute: Int) = records.create(me.id, "${me.id}-$name.wav", base + minute * 60_000L)

    @Test
    fun listShowsNewestFirstTogglesOrderRefreshesAndLabelsEachStatus() {
        val me = TestSupport.signIn()
        record(me, "new", 0)
        records.storeFile(record(me, "up", 1), "up.wav", ByteArray(10))
        records.startAnalysis(record(me, "busy", 2))
        records.finishAnalysis(record(me, "done", 3), ServerRecords.Rule("门店接待", listOf("开场" to listOf("问候"))),
            listOf(ServerRecords.Part("advisor", "您好", 0, 1000, listOf("问候"))))
        records.failAnalysis(record(me, "bad", 4))
        // Across this file, the argument to openRecordList equals the number of recordings seeded
        // just before it (5, 1, 1, 2).
        val list = openRecordList(5)

        // Newest first: minutes 4, 3, 2, 1, 0 give bad, done, busy, up, new.
        assertEquals(listOf("bad", "done", "busy", "up", "new").map { "${me.id}-$it.wav" }, names(list))
        // Hidden buttons are mapped to "" below, so the done row, which shows no button, keeps its
        // place in the compared list.
        val buttons = rows(list).map { it.findViewById<MaterialButton>(R.id.button) }
        // "new" is still on the badge only: it offers the sync, which asks for the badge first.
        assertEquals(listOf("分析失败", "", "分析中...", "分析", "同步"),
            buttons.map { if (it.visibility == View.VISIBLE) it.text.toString() else "" })
        // Only the failed, uploaded and new rows are checked: index 0 is disabled, indexes 3 and 4
        // are enabled.
        assertEquals(listOf(false, true, true), listOf(buttons[0], buttons[3], buttons[4]).map { it.isEnabled })
        buttons[4].performClick()
        // With no badge connected, the sync click only shows this toast.
        assertEquals("请先连接工牌后再同步录音", ShadowToast.getTextOfLatestToast())
        // The run label joins the rule's project and the score. With the rule's single indicator
        // hit by the single part, the score shown is 100.
        assertEquals("门店接待 | 分析结果: 100分", rows(list)[1].findViewById<TextView>(R.id.runBoolean).text.toString())

        list.requireView().findViewById<View>(R.id.descLayout).performClick()
        // Switching to ascending puts the oldest recording ("new", minute 0) first, and the other
        // toggle, ascLayout, becomes visible.
        TestSupport.waitUntil { names(list).first() == "${me.id}-new.wav" }
        assertEquals(View.VISIBLE, list.requireView().findViewById<View>(R.id.ascLayout).visibility)
        // The 排序 label reloads the same way, and pops no transfer card with nothing transferring.
        list.requireView().findViewById<View>(R.id.sortView).performClick()
        // Back to descending: "bad" at minute 4 is first again.
        TestSupport.waitUntil { names(list).first() == "${me.id}-bad.wav" }
        assertEquals(View.VISIBLE, list.requireView().findViewById<View>(R.id.descLayout).visibility)
        // alertView belongs to the hosting activity, not to the fragment's view, which is why it
        // is looked up through requireActivity.
        assertEquals(View.GONE, list.requireActivity().findViewById<View>(R.id.alertView).visibility)

        // Pull to refresh: the gesture ends in the layout's refresh listener.
        record(me, "later", 9)
        // The minute-9 recording was added after the list loaded, so it shows only once the
        // refresh runs.
        val swipe = list.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeNewRefresh)
        // Reflection reads SwipeRefreshLayout's private mListener field, so the test can call
        // onRefresh exactly as the gesture would, without simulating a drag.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Waiting for both six rows and the spinner to stop ensures the refresh has finished, not
        // just started.
        TestSupport.waitUntil { list.mFileListAdapter.itemCount == 6 && !swipe.isRefreshing }
        assertEquals("${me.id}-later.wav", names(list).first())
    }

    @Test
    fun aBadgeRecordingWhoseLengthIsUnknownIsQueuedAndServed() {
        val me = TestSupport.signIn()
        val onBadge = record(me, "badge", 0)
        // The badge's list names it, with no length (Constant.recordMap has none).
        Constant.recordList = arrayListOf(onBadge.fileName.replace(".wav", ".opus"))
        // Constant's collections are process-wide, so the finally block restores recordList and
        // clears waitSysn, sysnRate and loopDatas whether or not the wait succeeds.
        try {
            openRecordList(1)
            // The queueing is detected by a sysnRate key under the .wav name, even though the
            // badge list holds the .opus name.
            TestSupport.waitUntil { Constant.sysnRate.containsKey(onBadge.fileName) }
        } finally {
            Constant.recordList = ArrayList()
            listOf(Constant.waitSysn, Constant.sysnRate).forEach { it.clear() }
            Constant.loopDatas.clear()
        }
    }

    @Test
    fun renameRefusesAnEmptyNameAndSavesANewOne() {
        val me = TestSupport.signIn()
        val rec = record(me, "talk", 0)
        val list = openRecordList(1)

        // Clicking the file name opens the rename dialog, prefilled with the current file name.
        rows(list)[0].findViewById<View>(R.id.fileName).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val field = dialog.findViewById<EditText>(R.id.update_content)
        assertEquals(rec.fileName, field.text.toString())
        field.setText("")
        dialog.findViewById<View>(R.id.btn_sure).performClick()
        // An empty name is refused with a toast, and the dialog stays open for another try.
        assertEquals(" 输入值不能为空", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        field.setText("王女士到店咨询")
        dialog.findViewById<View>(R.id.btn_sure).performClick()
        // The row shows the new name once the server's showName has changed.
        TestSupport.waitUntil { names(list) == listOf("王女士到店咨询") }
        assertEquals("王女士到店咨询", rec.showName)
        assertFalse(dialog.isShowing)
        assertEquals("修改文件名成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deleteRemovesTheRecordingOnTheServerAndItsLocalFileAndRow() {
        val me = TestSupport.signIn()
        val keep = record(me, "keep", 0)
        val gone = record(me, "gone", 1)
        records.storeFile(gone, "gone.wav", ByteArray(10))
        // The badge's copy is on the phone (local row, status 1).
        val wav = File(app.filesDir, gone.fileName).apply { writeBytes(ByteArray(10)) }
        // The local database is opened per account id. The inserted row points at the wav file, so
        // that file's removal can be checked after the delete.
        val db = MyFileDB(app, me.id)
        db.insert(Records("g", gone.fileName, "${gone.startTime}", "", 2, 1, wav.path))
        val list = openRecordList(2)

        // A press held past the long-press time offers the delete, and lifting the finger opens no details.
        val row = rows(list)[0].findViewById<View>(R.id.constraint)
        // Down and up share the same down time t, so the view treats them as one gesture.
        val t = SystemClock.uptimeMillis()
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // Idling the main looper past the long-press timeout runs the view's pending long-press
        // callback before the finger lifts.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100L, TimeUnit.MILLISECONDS)
        row.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10f, 10f, 0))
        ShadowLooper.idleMainLooper()
        // No activity was started, so the long press consumed the tap that would otherwise open
        // the details.
        assertNull(shadowOf(app).nextStartedActivity)
        val popup = shadowOf(app).latestPopupWindow
        assertEquals("是否删除所选录音，删除之后将无法恢复", popup.contentView.findViewById<TextView>(R.id.infoView).text.toString())
        popup.contentView.findViewById<View>(R.id.okView).performClick()
        // Two rows were listed; one left means the delete has reached the list.
        TestSupport.waitUntil { list.mFileListAdapter.itemCount == 1 }

        assertEquals(listOf(keep.fileName), names(list))
        assertNull(records.find(gone.id))
        assertFalse(wav.exists())
        assertTrue(db.selectAllRecord(gone.fileName).isEmpty())
        assertFalse(popup.isShowing)
        // The test opened this database itself, so it closes it here.
        db.close()
    }
}
