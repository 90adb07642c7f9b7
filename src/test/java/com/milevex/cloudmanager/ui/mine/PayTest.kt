/*
 * Drives buying through PayActivity against the stub backend and checks each order's status there.
 * A fake package named com.tencent.mm is installed to switch the WeChat path from "not installed"
 * to "handed over". The payment result WeChat would send comes from a built intent given to
 * WXPayEntryActivity. startMine and popupView come from MineTest's file in the same package.
 */
package com.milevex.cloudmanager.ui.mine

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.TestSupport
import com.milevex.cloudmanager.ui.mine.pay.PayActivity
import com.milevex.cloudmanager.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import com.milevex.cloudmanager.ui.NullTextToast
import stub.backend.Profile
import stub.backend.Running

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NullTextToast::class])
class PayTest {
    private val profile get() = Running.backend.profile
    private val app get() = RuntimeEnvironment.getApplication()

    /** The WeChat app's answer that the payment went through, as it hands it to WXPayEntryActivity. */
    private fun weChatPaid(): Intent = Intent().putExtras(Bundle().also { PayResp().apply { errCode = 0 }.toBundle(it) })
        .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", "")
        .putExtra("_mmessage_sdkVersion", 0).putExtra("_mmessage_appPackage", "com.tencent.mm")
        .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a("", 0, "com.tencent.mm"))

    /** J24: a package bought through WeChat; the profile then holds its time. */
    @Test
    fun buyPackageWithWeChat() {
        val user = TestSupport.signIn()
        val mine = startMine()
        // Waiting for centerBack to get a height means the banners' answer has arrived before
        // rightPayImage is clicked.
        TestSupport.waitUntil { mine.findViewById<View>(R.id.centerBack).layoutParams.height > 0 } // pay/cover's banners
        mine.findViewById<View>(R.id.rightPayImage).performClick()
        // Mine starts the pay screen for a result, and that same intent is used at the end to send
        // the result back.
        val started = shadowOf(mine).nextStartedActivityForResult
        val pay = Robolectric.buildActivity(PayActivity::class.java, started.intent).setup().get()
        assertEquals("录音分析包", pay.text(R.id.toolbarTitle))
        val packs = pay.findViewById<RecyclerView>(R.id.horizontalRecyclerView)
        val options = pay.findViewById<RecyclerView>(R.id.horizontalItemRecyclerView)
        TestSupport.waitUntil { packs.childCount == 2 }
        // Idling the main looper after each click lets the options list rebind for the chosen pack
        // before its second option is clicked. The result is the yearly professional pack checked
        // below.
        packs.getChildAt(1).performClick()
        ShadowLooper.idleMainLooper()
        options.getChildAt(1).performClick()
        ShadowLooper.idleMainLooper()

        // WeChat is not installed: VxPay reports false at once, and the order is cancelled.
        pay.findViewById<View>(R.id.payView).performClick()
        // topItem is the WeChat choice in the payment popup.
        popupView(R.id.topItem)!!.performClick()
        // singleOrNull holds because this is the first order; the wait passes only once the
        // backend has cancelled it.
        TestSupport.waitUntil { profile.orders(user).singleOrNull()?.status == Profile.CANCELLED }
        TestSupport.waitUntil { (popupView(R.id.textView) as? TextView)?.text == "购买失败" }

        // With WeChat present, the order goes to it; the payment service says paid; WeChat answers.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry") }
            }
        })
        pay.findViewById<View>(R.id.payView).performClick()
        popupView(R.id.topItem)!!.performClick()
        // generateSequence drains started intents until one is null, and any stops at the first
        // one aimed at WeChat's package.
        TestSupport.waitUntil { generateSequence { shadowOf(pay).nextStartedActivity }.any { it.component?.packageName == "com.tencent.mm" } }
        // last() is the order from the second attempt; the first one stays cancelled.
        val order = profile.orders(user).last()
        assertEquals("专业分析包(年度)" to Profile.UNPAID, order.name to order.status)
        TestSupport.markPaid(order)
        Robolectric.buildActivity(WXPayEntryActivity::class.java, weChatPaid()).setup()
        TestSupport.waitUntil { (popupView(R.id.textView) as? TextView)?.text == "购买成功" }
        // A successful purchase sets RESULT_OK on PayActivity for Mine to act on.
        assertEquals(Activity.RESULT_OK, shadowOf(pay).resultCode)

        // Delivering the result makes Mine reload the profile, which now includes the bought time.
        shadowOf(mine).receiveResult(started.intent, Activity.RESULT_OK, null)
        TestSupport.waitUntil { mine.findViewById<View>(R.id.packageRemainingTime).isShown }
        assertEquals("60小时0分0秒", mine.text(R.id.packageRemainingTime))
    }

    /** J24's refusals and failures: nothing chosen yet; Alipay cannot pay, so the order is cancelled. */
    @Test
    fun cardPaymentRefusedAndFailed() {
        val user = TestSupport.signIn()
        // The extras are the type and info that PayActivity reads from its starting intent.
        val intent = Intent(app, PayActivity::class.java).putExtra("type", 11L).putExtra("info", "<p>x</p>")
        // While the lock is held the goods list has not arrived, so paying has nothing chosen and
        // is refused with a toast and no order.
        val pay = synchronized(profile) { // the goods list is not answered yet
            val pay = Robolectric.buildActivity(PayActivity::class.java, intent).setup().get()
            pay.findViewById<View>(R.id.payView).performClick()
            popupView(R.id.bottomItem)!!.performClick()
            assertEquals("未选择充值卡", ShadowToast.getTextOfLatestToast())
            pay
        }
        val cards = pay.findViewById<RecyclerView>(R.id.payRecyclerView)
        // Once the three cards have loaded, the third is chosen and paid with bottomItem, the
        // Alipay choice.
        TestSupport.waitUntil { cards.childCount == 3 }
        cards.getChildAt(2).performClick()
        pay.findViewById<View>(R.id.payView).performClick()
        popupView(R.id.bottomItem)!!.performClick()
        // The wait allows up to 60000 ms, far longer than the other waits here, for the backend to
        // cancel the order.
        TestSupport.waitUntil(60_000) { profile.orders(user).singleOrNull()?.status == Profile.CANCELLED }
        assertEquals("100小时分析卡", profile.orders(user).single().name)
        TestSupport.waitUntil { (popupView(R.id.textView) as? TextView)?.text == "购买失败" }
    }
}
