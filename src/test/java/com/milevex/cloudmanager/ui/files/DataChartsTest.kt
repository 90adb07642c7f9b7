package com.milevex.cloudmanager.ui.files

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.flyco.tablayout.CommonTabLayout
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.TestSupport
import com.milevex.cloudmanager.ui.MainActivity
import com.milevex.cloudmanager.ui.NullTextToast
import com.milevex.cloudmanager.ui.laidOut
import com.milevex.cloudmanager.ui.rows
import com.milevex.cloudmanager.ui.texts
import com.milevex.cloudmanager.user.Constant
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stub.backend.Account
import stub.backend.Records
import stub.backend.Running

/** J18 the personal data charts (DataFragment in Home's 数据 tab); J20 PersonalDataActivity when started. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NullTextToast::class])
class DataChartsTest {
    private val records = Running.backend.records
    private val now = System.currentTimeMillis()

    /** An analysed record of minutes length whose transcript hits the named indicators. */
    private fun analysed(me: Account, start: Long, minutes: Int, rule: Records.Rule, vararg hits: String) =
        records.create(me.id, "${me.id}-$start.wav", start).also {
            it.seconds = minutes * 60
            records.finishAnalysis(it, rule, hits.map { kpi -> Records.Part("advisor", kpi, 0, 1000, listOf(kpi)) })
        }

    private fun texts(root: View, vararg ids: Int) = ids.map { root.findViewById<TextView>(it).text.toString() }

    private val cards = intArrayOf(R.id.personalQualityNum, R.id.personalQualityLevel, R.id.personalCustomerNum,
        R.id.personalReceptionNum, R.id.personalReceptionHourNum, R.id.personalReceptionMinNum, R.id.personalReceptionHourTime)

    /** The KPI page the pager turns to: its title, then "<kpi> <score>" per row. */
    private fun kpiPage(pager: NoSwipeViewPager): List<String> {
        TestSupport.waitUntil { pager.currentItem == 1 }
        val rows = pager.getChildAt(1).findViewById<RecyclerView>(R.id.personalRV).rows()
        return texts(pager.getChildAt(1), R.id.title_textView) + rows.texts(R.id.second_norm_name).zip(rows.texts(R.id.second_norm_num)) { k, v -> "$k $v" }
    }

    private val store = Records.Rule("门店接待", listOf("开场" to listOf("问候", "介绍"), "需求" to listOf("询问"), "成交" to listOf("报价")))
    private val nine = Records.Rule("巡店", (1..9).map { "M$it" to listOf("K$it") })
    private val call = Records.Rule("电话回访", listOf("问候" to listOf("称呼"), "满意度" to listOf("评分", "建议")))

    @Test
    fun dataTabSumsUpThePeriodAndShowsEachRulesChartAndItsKpiPage() {
        val me = TestSupport.signIn()
        analysed(me, now, 30, store, "问候", "询问")
        analysed(me, now - 3 * 86_400_000L, 90, call, "称呼", "评分")
        analysed(me, now - 2 * 86_400_000L, 10, nine, "K3")
        Constant.isConnect = false
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = main.supportFragmentManager.findFragmentById(R.id.frameLayout)!!
        val tabs = home.requireView().findViewById<CommonTabLayout>(R.id.tabLayout)
        ((tabs.getChildAt(0) as ViewGroup).getChildAt(1)).performClick()
        var data: DataFragment? = null
        TestSupport.waitUntil { data = home.childFragmentManager.findFragmentById(R.id.frameLayout) as? DataFragment; data?.view != null }
        val screen = data!!.requireView()
        val groups = screen.findViewById<ExpandableListView>(R.id.ruleList)

        // 今日 first: only today's record.
        TestSupport.waitUntil { groups.expandableListAdapter?.groupCount == 1 && texts(screen, *cards)[2] == "1" }
        assertEquals(listOf("50", "待提升", "1", "1", "0", "30", "30分钟"), texts(screen, *cards))
        assertEquals("门店接待", groups.expandableListAdapter.getGroup(0))

        screen.findViewById<Spinner>(R.id.personalCheckTimeSpinner).setSelection(3, false)
        TestSupport.waitUntil { groups.expandableListAdapter.groupCount == 3 && texts(screen, *cards)[2] == "3" }
        assertEquals(listOf("42.3", "待提升", "3", "3", "2", "10", "43分钟"), texts(screen, *cards))

        // Three models: a radar chart of the model scores.
        groups.expandGroup(0)
        val storeRow = groups.laidOut()[1]
        assertEquals(listOf("50", "1", "1", "0小时30分钟", "30分钟"),
            texts(storeRow, R.id.qualityScore, R.id.recordNum, R.id.recordDayNum, R.id.recordTime, R.id.recordTimeBalance))
        val radar = storeRow.findViewById<MyRadarChart>(R.id.personalRadarChartView)
        assertEquals(listOf("开场", "需求", "成交"), radar.lableList)
        assertEquals(listOf(50.0, 100.0, 0.0), radar.dataList)
        // Tapping the top corner (the first model) opens its KPI page. The corners are placed when the chart draws;
        // Robolectric's WebView keeps no frame, so the page's size is handed to the chart here.
        val storePager = storeRow.findViewById<NoSwipeViewPager>(R.id.pager)
        radar.onSizeChanged(storePager.width, storePager.height, 0, 0)
        radar.draw(Canvas(Bitmap.createBitmap(storePager.width, storePager.height, Bitmap.Config.ARGB_8888)))
        val at = IntArray(2).also { radar.getLocationOnScreen(it) }
        val top = at[1] + storePager.height / 2f - minOf(storePager.width, storePager.height) / 2f * 0.65f
        radar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + storePager.width / 2f, top, 0))
        assertEquals(listOf("开场", "问候 100", "介绍 0"), kpiPage(storePager))

        // More than eight: a list of the model scores; tapping one opens its KPI page.
        groups.expandGroup(1)
        val nineRow = groups.laidOut()[2]
        val models = nineRow.findViewById<RecyclerView>(R.id.personalFirstRV).rows()
        assertEquals((1..9).map { "M$it" }, models.texts(R.id.second_norm_name))
        assertEquals(listOf("0", "0", "100"), models.texts(R.id.second_norm_num).take(3))
        models[2].performClick()
        assertEquals(listOf("M3", "K3 100"), kpiPage(nineRow.findViewById(R.id.pager)))

        // Two models: a ring each; tapping one opens its KPI page.
        groups.expandGroup(2)
        val callRow = groups.laidOut()[3]
        assertEquals(listOf("66", "90分钟"), texts(callRow, R.id.qualityScore, R.id.recordTimeBalance))
        val rings = listOf(R.id.circle_progress_bar1, R.id.circle_progress_bar2).map { callRow.findViewById<CircleProgress>(it) }
        assertEquals(listOf("问候" to 100f, "满意度" to 50f), rings.map { it.unit to it.value })
        rings[1].performClick()
        assertEquals(listOf("满意度", "评分 100", "建议 0"), kpiPage(callRow.findViewById(R.id.pager)))
    }

    @Test
    fun personalDataScreenShowsTheUsersFiguresAndItsRulesAsModels() {
        val me = TestSupport.signIn()
        analysed(me, now, 45, store, "问候", "介绍", "询问")
        val intent = Intent(RuntimeEnvironment.getApplication(), PersonalDataActivity::class.java)
            .putExtra("portrait", "").putExtra("userName", "我").putExtra("projectName", "门店接待").putExtra("userId", me.id)
        val activity = Robolectric.buildActivity(PersonalDataActivity::class.java, intent).setup()
        val screen = activity.get().window.decorView
        TestSupport.waitUntil { texts(screen, *cards)[2] == "1" }
        assertEquals(listOf("75", "良好", "1", "1", "0", "45", "45分钟"), texts(screen, *cards))

        // One rule: one ring with its score; tapping it lists the rule's models.
        val pager = screen.findViewById<NoSwipeViewPager>(R.id.pager)
        TestSupport.waitUntil { pager.adapter != null }
        val ring = pager.getChildAt(0).findViewById<CircleProgress>(R.id.circle_progress_bar3)
        assertEquals("门店接待" to 75f, ring.unit to ring.value)
        ring.performClick()
        assertEquals(listOf("门店接待", "开场 100", "需求 100", "成交 0"), kpiPage(pager))
        // Its chart receiver is app-wide (LocalBroadcastManager): onDestroy takes it off.
        activity.destroy()
    }

    /** PersonalDataActivity's overview and its open rule rows each answer only their own charts, across a reload. */
    @Test
    fun personalDataChartsOpenTheirOwnKpiPages() {
        val me = TestSupport.signIn()
        analysed(me, now, 30, call, "称呼")
        analysed(me, now - 1000, 10, nine, "K3")
        (1..7).forEach { analysed(me, now - 1000 - it, 10, Records.Rule("规则$it", listOf("开场" to listOf("问候")))) }
        val intent = Intent(RuntimeEnvironment.getApplication(), PersonalDataActivity::class.java)
            .putExtra("portrait", "").putExtra("userName", "我").putExtra("projectName", "电话回访").putExtra("userId", me.id)
        val activity = Robolectric.buildActivity(PersonalDataActivity::class.java, intent).setup()
        val screen = activity.get().window.decorView
        val groups = screen.findViewById<ExpandableListView>(R.id.ruleList)
        TestSupport.waitUntil { groups.expandableListAdapter?.groupCount == 9 }
        // Nine rules: the overview lists them; a rule opens its models before any row is open.
        val overview = screen.findViewById<NoSwipeViewPager>(R.id.pager)
        overview.getChildAt(0).findViewById<RecyclerView>(R.id.personalFirstRV).rows()[1].performClick()
        assertEquals(listOf("巡店", "M1 0", "M2 0", "M3 100"), kpiPage(overview).take(4))

        // Two rows open (rings, then a list): a model of the second opens that row's KPI page, back closes it.
        val open = {
            groups.expandGroup(0)
            groups.expandGroup(1)
            groups.laidOut().mapNotNull { it.findViewById<NoSwipeViewPager>(R.id.pager) }
        }
        val (ringPager, ninePager) = open()
        ninePager.getChildAt(0).findViewById<RecyclerView>(R.id.personalFirstRV).rows()[2].performClick()
        assertEquals(listOf("M3", "K3 100"), kpiPage(ninePager))
        assertEquals(0, ringPager.currentItem)
        ninePager.getChildAt(1).findViewById<View>(R.id.back_button).performClick()
        assertEquals(0, ninePager.currentItem)

        // Another period rebuilds the rows; a tap in the new ones leaves the replaced rows alone.
        val before = groups.expandableListAdapter
        screen.findViewById<Spinner>(R.id.personalCheckTimeSpinner).setSelection(3, false)
        TestSupport.waitUntil { groups.expandableListAdapter !== before }
        val newNine = open()[1]
        newNine.getChildAt(0).findViewById<RecyclerView>(R.id.personalFirstRV).rows()[2].performClick()
        assertEquals(listOf("M3", "K3 100"), kpiPage(newNine))
        assertEquals(0, ninePager.currentItem)
        activity.destroy()
    }
}
