/*
 * Checks the records screen and the scoring-rules screen against data seeded straight on the stub
 * backend. Orders, time spent and rule sets are created there first, then each activity is built
 * and its RecyclerView rows are read once they load. The rules test drives paging and expanding by
 * scrolling, and it advances the main looper's clock with idle so that scrolls, loads and
 * animations run. rows() sees only the children attached at that moment, so the assertions read
 * the rows laid out at each step.
 */
package com.milevex.cloudmanager.ui.mine

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.TestSupport
import com.milevex.cloudmanager.ui.mine.record.MyRecordActivity
import com.milevex.cloudmanager.ui.mine.rule.RuleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.backend.Profile
import stub.backend.Running
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class RecordsAndRulesTest {
    private val profile get() = Running.backend.profile
    private val app get() = RuntimeEnvironment.getApplication()

    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Advances the main looper's clock by ms, running every task posted to fall due in that time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** J25: my records (time bought and spent), then the recharge records. */
    @Test
    fun myRecordsAndRecharges() {
        val user = TestSupport.signIn()
        // Seeds two paid orders, one cancelled order and 1800 seconds of spending, which gives the
        // three records and three recharges checked below.
        TestSupport.markPaid(profile.newOrder(user, "1", "2", "wechat")!!)
        TestSupport.markPaid(profile.newOrder(user, "2", "11", "aliyun")!!)
        profile.newOrder(user, "1", "1", "aliyun")!!.status = Profile.CANCELLED
        // 1800 s is 0 h 30 min 0 s, shown below as a red deduction from the monthly basic pack.
        assertTrue(profile.spend(user, 1800, "门店录音.wav"))

        val records = Robolectric.buildActivity(MyRecordActivity::class.java).setup().get()
        val list = records.findViewById<RecyclerView>(R.id.recyclerView)
        // The records list has three rows: the spending, the package and the card. The cancelled
        // order adds no row here.
        TestSupport.waitUntil { list.childCount == 3 }
        assertEquals(LocalDate.now().toString(), list.getChildAt(0).text(R.id.timeTile))
        val used = list.rows().single { it.text(R.id.leftTopText) == "录音分析" }
        assertEquals("-0小时30分0秒", used.text(R.id.leftBottomText))
        assertEquals(app.getColor(R.color.colorRed), used.findViewById<TextView>(R.id.leftBottomText).currentTextColor)
        assertEquals("扣除基础分析包(月度)时长", used.text(R.id.rightBottomText))
        val pack = list.rows().single { it.text(R.id.leftTopText) == "购买分析包" }
        assertTrue(pack.findViewById<View>(R.id.timeText).isShown)
        assertEquals("+30小时0分0秒", list.rows().single { it.text(R.id.leftTopText) == "购买充值卡" }.text(R.id.leftBottomText))

        records.findViewById<View>(R.id.payText).performClick()
        // The recharge list lists every order, cancelled ones too, by an order number starting
        // with CM. The wait also needs three rows so that it does not pass on the old list.
        TestSupport.waitUntil { list.rows().all { it.text(R.id.rightTopText).startsWith("CM") } && list.childCount == 3 }
        assertEquals("充值记录", records.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        // The cancelled order appears as the single failed recharge.
        val failed = list.rows().single { it.text(R.id.rightBottomText) == "充值失败" }
        assertEquals("10小时分析卡", failed.text(R.id.leftTopText))
        assertEquals(2, list.rows().count { it.text(R.id.rightBottomText) == "充值成功" })
    }

    /** J26: the scoring rules, page by page, then one industry's groups and indicators. */
    @Test
    fun scoringRulesPageByPage() {
        TestSupport.signIn()
        // Twenty industries are added after the rules the backend already holds; the car-sales set
        // shown first is not one of them. The first page shows exactly 20 items.
        repeat(20) { profile.addRules("行业$it", "项目$it" to listOf("分组" to listOf("指标"))) }
        val rules = Robolectric.buildActivity(RuleActivity::class.java).setup().get()
        val list = rules.findViewById<RecyclerView>(R.id.recyclerView)
        TestSupport.waitUntil { list.adapter!!.itemCount == 20 }
        list.smoothScrollToPosition(19)
        // The smooth scroll needs looper time to reach the end and ask for the next page.
        idle(2000)
        TestSupport.waitUntil { list.adapter!!.itemCount == profile.rules.size }
        list.scrollToPosition(profile.rules.size - 1) // the last row binds: the reset pass after the load ends
        idle(100)

        list.scrollToPosition(0)
        idle(100)
        val car = list.getChildAt(0)
        assertEquals("汽车销售", car.text(R.id.title))
        car.findViewById<View>(R.id.buttonView).performClick()
        idle(500)
        // The card's height is checked after 500 ms of looper time, which lets its opening change
        // settle to dp_466.
        assertEquals(app.resources.getDimension(R.dimen.dp_466).toInt(), car.layoutParams.height)
        val groups = car.findViewById<RecyclerView>(R.id.resultRecyclerView)
        assertEquals(listOf("开场问候", "需求了解"), groups.rows().map { it.text(R.id.title) })
        // The second group counts three indicators, the same three listed once it is opened.
        assertEquals("共3项", groups.getChildAt(1).text(R.id.count))
        groups.getChildAt(1).findViewById<View>(R.id.constraint).performClick()
        idle(100)
        val kpis = groups.getChildAt(1).findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("预算询问", "用途询问", "家庭情况"), kpis.rows().map { it.text(R.id.title) })
        val projects = car.findViewById<RecyclerView>(R.id.chooseRecyclerView)
        assertEquals(listOf("到店接待", "试乘试驾"), projects.rows().map { it.text(R.id.textView) })
        // Choosing the second project replaces the groups with that project's own.
        projects.getChildAt(1).performClick()
        idle(100)
        assertEquals(listOf("安全说明"), groups.rows().map { it.text(R.id.title) })

        // Scrolled on, the opened card's row is reused for rules never opened: those show closed.
        val open = app.resources.getDimension(R.dimen.dp_466).toInt()
        // Ten 300-pixel steps bring rows onto the screen from recycled views. After each step, no
        // row other than the car-sales one may keep the opened height.
        repeat(10) {
            list.scrollBy(0, 300)
            idle(50)
            assertTrue(list.rows().none { it.text(R.id.title) != "汽车销售" && it.layoutParams.height == open })
        }
    }
}
