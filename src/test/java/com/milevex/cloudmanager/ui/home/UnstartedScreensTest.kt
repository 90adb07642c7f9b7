/*
 * Robolectric tests for the staff screens, each started directly from an intent or a bare host
 * activity. They use Running.backend to create accounts, shares and analysed recordings. The first
 * test hosts HomeFragment in a plain AppCompatActivity and checks its staff list and the data
 * screen a row opens. It then pins and unpins a row and shares with a searched friend. The second
 * test starts PersonalRecordActivity from a hand-built intent, renames a recording and opens its
 * details. Activities started by clicks are built by the tests themselves from the recorded
 * intents.
 */
package com.milevex.cloudmanager.ui.home

import android.content.Intent
import android.view.*
import android.widget.*
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.TestSupport
import com.milevex.cloudmanager.ui.NullTextToast
import com.milevex.cloudmanager.ui.laidOut
import com.milevex.cloudmanager.ui.rows
import com.milevex.cloudmanager.ui.texts
import com.milevex.cloudmanager.ui.files.PersonalDataActivity
import com.milevex.cloudmanager.ui.files.PersonalRecordActivity
import com.milevex.cloudmanager.ui.files.RecordShowActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.backend.Records
import stub.backend.Running

/** J20: the staff screens (HomeFragment, unhosted; PersonalDataActivity, which its rows open; PersonalRecordActivity) work when started. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NullTextToast::class])
class UnstartedScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = Running.backend
    /**
     * The rule has one project and one indicator. Every recording made by analysed gets one
     * advisor part that hits that indicator, and the screens show this as 100.
     */
    private val rule = Records.Rule("门店接待", listOf("开场" to listOf("问候")))

    /**
     * The recording is analysed before any screen loads, so lists show it as finished from the
     * first load.
     */
    private fun analysed(ownerId: String, name: String) = backend.records.create(ownerId, name, System.currentTimeMillis()).also {
        backend.records.finishAnalysis(it, rule, listOf(Records.Part("advisor", "您好", 0, 1000, listOf("问候"))))
    }

    @Test
    fun staffListPinsAndUnpinsAndSharesWithAFoundFriend() {
        val me = TestSupport.signIn()
        // Three further accounts, each named through fields["name"]. Zhao shares nothing, so only
        // Li and Wang join my own row in the list.
        val (li, wang, zhao) = listOf("李娜", "王强", "赵敏").map {
            backend.newAccount(TestSupport.newPhone(), "x").apply { fields["name"] = it }
        }
        backend.sharing.share(li.id, me.id)
        backend.sharing.share(wang.id, me.id)
        analysed(li.id, "${li.id}.wav")

        // The fragment is added to android.R.id.content of a bare activity. commitNow makes
        // requireView usable on the next line.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val home = HomeFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, home).commitNow()
        val list = home.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // A lambda, so each call reads the rows as they are at that moment.
        val names = { list.rows().texts(R.id.ceNameTV) }
        TestSupport.waitUntil { list.adapter?.itemCount == 3 }
        // My row is first and shows my phone number, because no name field is set for me.
        assertEquals(listOf(me.phone, "李娜", "王强"), names())
        val staff = list.rows()
        // Only my own row shows the meView mark.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), staff.map { it.findViewById<View>(R.id.meView).visibility })
        assertEquals(listOf("暂未使用评分规则", "正在使用：门店接待", "暂未使用评分规则"), staff.texts(R.id.cePerson))
        // Only Li has an analysed recording, so only Li's row shows 100.
        assertEquals(listOf("0", "100", "0"), staff.texts(R.id.numberView))

        // A row opens that user's data screen, whose rule groups are the user's projects, one load at a time.
        staff[1].findViewById<View>(com.android.origin.R.id.constraint).performClick()
        // The click records an activity start on the host. The test builds that activity itself
        // from the recorded intent.
        val opened = shadowOf(host).nextStartedActivity
        assertEquals(listOf(li.id, "李娜", "", "门店接待"), listOf("userId", "userName", "portrait", "projectName").map { opened.getStringExtra(it) })
        val dataScreen = Robolectric.buildActivity(PersonalDataActivity::class.java, opened).setup()
        val data = dataScreen.get()
        val groups = data.findViewById<ExpandableListView>(R.id.ruleList)
        TestSupport.waitUntil { groups.expandableListAdapter?.groupCount == 1 }
        val today = groups.expandableListAdapter
        // Choosing spinner position 3 reloads the groups. The group count is already 1, so the
        // wait below looks for a new adapter instance instead.
        data.findViewById<Spinner>(R.id.personalCheckTimeSpinner).setSelection(3, false)
        TestSupport.waitUntil { groups.expandableListAdapter !== today }
        assertEquals(listOf("门店接待"), (0 until groups.expandableListAdapter.groupCount).map { groups.expandableListAdapter.getGroup(it) })
        groups.expandGroup(0)
        // laidOut()[0] is the group header, so index 1 is the group's first child row.
        assertEquals("100", groups.laidOut()[1].findViewById<TextView>(R.id.qualityScore).text.toString())
        dataScreen.destroy() // its chart receiver is app-wide

        // Wang's pin control moves Wang to the top, and the pinned row then offers unpinning.
        staff[2].findViewById<View>(R.id.topTextView).performClick()
        TestSupport.waitUntil { names() == listOf("王强", me.phone, "李娜") }
        val pinned = list.rows()[0]
        assertEquals("取消置顶", pinned.findViewById<TextView>(R.id.topTextView).text.toString())
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.topTagView, R.id.line).map { pinned.findViewById<View>(it).visibility })
        pinned.findViewById<View>(R.id.topTextView).performClick()
        // Unpinning restores the original order: me, Li, Wang.
        TestSupport.waitUntil { names() == listOf(me.phone, "李娜", "王强") }

        // Menu → 搜索好友 → find 赵敏 and share my data with her.
        home.requireView().findViewById<View>(R.id.windowsAlert).performClick()
        // The search item opens a second popup, which then becomes latestPopupWindow and is read
        // on the next line.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.popSearch).performClick()
        val search = shadowOf(app).latestPopupWindow.contentView
        search.findViewById<EditText>(R.id.editView).setText("赵敏")
        search.findViewById<View>(R.id.searchView).performClick()
        val found = search.findViewById<RecyclerView>(R.id.searchList)
        TestSupport.waitUntil { found.adapter?.itemCount == 1 }
        assertEquals(listOf("赵敏"), found.rows().texts(R.id.nameView))
        found.rows()[0].findViewById<View>(R.id.searchView).performClick()
        // The wait needs both the backend share and the row's shareOk mark.
        TestSupport.waitUntil { backend.sharing.shared(me.id, zhao.id) && found.rows()[0].findViewById<View>(R.id.shareOk).visibility == View.VISIBLE }
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun personalRecordsListRenamesAndOpensTheDetails() {
        val me = TestSupport.signIn()
        val rec = analysed(me.id, "${me.id}-visit.wav")
        val intent = Intent(app, PersonalRecordActivity::class.java)
            .putExtra("portrait", "").putExtra("userName", "我").putExtra("projectName", "门店接待").putExtra("userId", me.id)
        val screen = Robolectric.buildActivity(PersonalRecordActivity::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.personalRecordRV)
        // The adapter holds four items for one recording. Only a recording row has a fileName
        // view, so the test picks the first row that has one.
        TestSupport.waitUntil { list.adapter?.itemCount == 4 }
        val row = list.rows().first { it.findViewById<View>(R.id.fileName) != null }
        assertEquals(listOf(rec.fileName, "门店接待", "100"),
            listOf(R.id.fileName, R.id.fileRule, R.id.fileScore).map { row.findViewById<TextView>(it).text.toString() })
        // The icon is checked by the resource id the drawable was created from.
        assertEquals(R.drawable.record_analysis_finish, shadowOf(row.findViewById<ImageView>(R.id.fileicon).drawable).createdFromResId)

        row.findViewById<View>(R.id.editFileName).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.update_content).setText("复诊客户")
        dialog.findViewById<View>(R.id.btn_sure).performClick()
        // The rename must reach both the backend's showName and the row's text.
        TestSupport.waitUntil { rec.showName == "复诊客户" && row.findViewById<TextView>(R.id.fileName).text.toString() == "复诊客户" }

        row.findViewById<View>(R.id.detailInfo).performClick()
        // The details screen is built from the intent that the list screen recorded.
        val details = Robolectric.buildActivity(RecordShowActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        TestSupport.waitUntil { details.findViewById<TextView>(R.id.title_textView).text.toString() == rec.fileName }
        assertTrue(details.findViewById<View>(R.id.detailFileNoLvchat).visibility == View.GONE)
        details.findViewById<View>(R.id.showFileResult).performClick()
        // The result opens as a dialog fragment tagged "dialog".
        TestSupport.waitUntil { details.supportFragmentManager.findFragmentByTag("dialog") != null }
    }
}
