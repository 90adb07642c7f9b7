/*
 * Exercises the Mine tab and the screens it reaches against the stub backend in Running.backend.
 * Each test signs in first, seeds accounts and orders straight on the backend, and builds the
 * screens under Robolectric. It then clicks views and checks two things: what the screens show,
 * and what the backend now holds. Robolectric never launches a started activity itself, so a test
 * reads the started intent and builds the next screen from it. Holding the profile's lock keeps
 * its answer back, which lets a test watch the loading state or leave a screen before the answer
 * lands. The top-level helpers are also used by PayTest in the same package.
 */
package com.milevex.cloudmanager.ui.mine

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.android.origin.framework.network.control.Config as NetworkConfig
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.TestSupport
import com.milevex.cloudmanager.takepic.TakeHeadPicResultActivity
import com.milevex.cloudmanager.ui.NullTextToast
import com.milevex.cloudmanager.ui.files.data.MyFileDB
import com.milevex.cloudmanager.ui.mine.pay.CashierDeskActivity
import com.milevex.cloudmanager.ui.mine.privacyagreement.PrivacyAgreementShowActivity
import com.milevex.cloudmanager.ui.mine.share.RelevancyActivity
import com.milevex.cloudmanager.ui.start.LunchActivity
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.blueconnect.Records
import com.milevex.cloudmanager.user.data.User
import com.milevex.cloudmanager.user.login.LoginActivity
import com.milevex.cloudmanager.user.updatepasswrod.UpdatePasswordActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.backend.Running

/** The Mine tab as MainActivity's bottom tab shows it, and the older one nothing shows, in plain hosts. */
open class MineHost(private val tab: () -> Fragment = { MineV2Fragment() }) : AppCompatActivity() {
    // The factory runs on each onCreate, so a recreated host gets a fresh fragment. commitNow
    // attaches that fragment at once rather than queueing it, so it is already in place when
    // Robolectric's setup() returns.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.beginTransaction().replace(android.R.id.content, tab()).commitNow()
    }
}
/**
 * Differs from MineHost only in the fragment the factory builds.
 */
class OldMineHost : MineHost({ MineFragment() })

/** Starts the Mine tab and waits until it shows the profile. */
fun startMine(): AppCompatActivity = Robolectric.buildActivity(MineHost::class.java).setup().get().also { mine ->
    TestSupport.waitUntil { mine.findViewById<View>(R.id.constraint).isShown }
}
/**
 * Throws if the id is missing or the view is not a TextView.
 */
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
/**
 * Looks only in the most recent popup window the application showed. It returns null when that
 * popup lacks the id, and it throws if no popup has been shown yet.
 */
fun popupView(id: Int): View? = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById(id)
/**
 * Reading nextStartedActivity removes the intent from the shadow's queue, so the one seen inside
 * the poll is kept in next. A later call therefore returns the following start.
 */
fun nextStarted(from: Activity): Intent {
    var next: Intent? = null
    TestSupport.waitUntil { shadowOf(from).nextStartedActivity?.also { next = it } != null }
    return next!!
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NullTextToast::class])
class MineTest {
    /**
     * Written as getters so that each use reads Running.backend at that moment, not once when the
     * test object is built.
     */
    private val profile get() = Running.backend.profile
    private val app get() = RuntimeEnvironment.getApplication()

    /** The screen that the app's next start (LunchActivity) opens. */
    private fun nextStartOpens() = nextStarted(Robolectric.buildActivity(LunchActivity::class.java).setup().get()).component!!.className

    /** J21: the profile shows the user's data and the analysis time of what the user bought and paid. */
    @Test
    fun profileShowsHoldings() {
        // The account is the backend's own record, so setting a field here changes what the server
        // returns to the app.
        val user = TestSupport.signIn()
        user.fields["name"] = "王小明"
        // The checks below expect this paid order to give the 10-hour remainingTime and the paid
        // pack to give the 20-hour packageRemainingTime, while the unpaid third order changes
        // neither.
        TestSupport.markPaid(profile.newOrder(user, "1", "1", "wechat")!!)
        val pack = profile.newOrder(user, "2", "12", "aliyun")!!
        TestSupport.markPaid(pack)
        profile.newOrder(user, "1", "3", "wechat") // unpaid: adds nothing

        val mine = startMine()
        assertEquals("王小明", mine.text(R.id.userName))
        assertEquals(user.phone, mine.text(R.id.userPhone))
        assertEquals("暂无简介", mine.text(R.id.sign))
        assertEquals("10小时0分0秒", mine.text(R.id.remainingTime))
        assertEquals("20小时0分0秒", mine.text(R.id.packageRemainingTime))
        assertTrue(mine.text(R.id.packedText).startsWith("基础分析包(季度)\n将于"))

        mine.findViewById<View>(R.id.packedTextTitle).performClick()
        // The list is built from the intent that the click queued.
        val list = Robolectric.buildActivity(TimeListActivity::class.java, shadowOf(mine).nextStartedActivity).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        // Only one row appears, for the paid package named below.
        assertEquals(1, rows.adapter!!.itemCount)
        assertEquals("基础分析包(季度)", rows.getChildAt(0).findViewById<TextView>(R.id.titleText).text.toString())
    }

    /** J21: when the first profile request times out, its loading overlay goes with the timeout notice. */
    @Test
    fun profileTimeoutClosesLoading() {
        TestSupport.signIn()
        val config = NetworkConfig.create()
        // The three old limits are kept so that finally can restore them whether or not the
        // assertions pass.
        val limits = listOf(config.connectTimeOut, config.readTimeOut, config.writeTimeOut)
        config.connectTimeOut = 1 // the request gives up after one second
        config.readTimeOut = 0
        config.writeTimeOut = 0
        try {
            synchronized(profile) { // meanwhile the server answers no profile request
                Robolectric.buildActivity(MineHost::class.java).setup()
                // The wait first sees the overlay open, so the assertFalse below proves it was
                // closed and not merely never shown.
                TestSupport.waitUntil { shadowOf(app).latestPopupWindow?.isShowing == true }
                TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "请求超时" }
                assertFalse(shadowOf(app).latestPopupWindow.isShowing)
            }
        } finally {
            config.connectTimeOut = limits[0]
            config.readTimeOut = limits[1]
            config.writeTimeOut = limits[2]
        }
    }

    /** J22: nickname and signature are saved and shown; an empty value is refused before sending. */
    @Test
    fun editNicknameAndSignature() {
        val user = TestSupport.signIn()
        user.fields["name"] = "旧名字"
        val mine = startMine()
        mine.findViewById<View>(R.id.editNickname).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val edit = dialog.findViewById<EditText>(R.id.update_content)
        // The dialog is prefilled with the current name from the server.
        assertEquals("旧名字", edit.text.toString())
        edit.setText("")
        dialog.findViewById<View>(R.id.btn_sure).performClick()
        // The expected notice begins with a space, and the comparison is exact.
        assertEquals(" 输入值不能为空", ShadowToast.getTextOfLatestToast())
        // The newline is gone in what gets stored: "新\n名字" comes back as "新名字" both on screen and
        // on the server.
        edit.setText("新\n名字")
        dialog.findViewById<View>(R.id.btn_sure).performClick()
        TestSupport.waitUntil { mine.text(R.id.userName) == "新名字" }
        assertEquals("新名字", user.fields.getString("name"))

        // The signature dialog has the same layout; only its title tells it apart.
        mine.findViewById<View>(R.id.editSign).performClick()
        val sign = ShadowDialog.getLatestDialog()
        assertEquals("修改个性签名", sign.findViewById<TextView>(R.id.editTitle).text.toString())
        sign.findViewById<EditText>(R.id.update_content).setText("每天进步一点")
        sign.findViewById<View>(R.id.btn_sure).performClick()
        TestSupport.waitUntil { mine.text(R.id.sign) == "每天进步一点" }
    }

    /** J07: logging out opens the login screen and ends the session on the server. */
    @Test
    fun logout() {
        TestSupport.signIn()
        // requestSession has the form name=value, and the part after "=" is the key of the
        // backend's sessions map.
        val session = Constant.requestSession.substringAfter("=")
        val mine = startMine()
        mine.findViewById<View>(R.id.logout).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(mine).component!!.className)
        // Logging out also finishes the host, not just starts the login screen.
        assertTrue(mine.isFinishing)
        assertFalse(Running.backend.sessions.containsKey(session))
        assertEquals(LoginActivity::class.java.name, nextStartOpens())
    }

    /** J27: settings show and clear the local recordings' cache, open password change and the privacy policy. */
    @Test
    fun settings() {
        val user = TestSupport.signIn()
        // The 2048-byte wav alone is 2048 / 1024 = 2.0 kb. Adding the 10-byte pcm gives 2058 /
        // 1024 ≈ 2.01, which still reads 2.0 at one decimal, so the figure holds either way.
        val wav = File(app.filesDir, "r1.wav").apply { writeBytes(ByteArray(2048)) }
        val pcm = File(app.filesDir, "r1.pcm").apply { writeBytes(ByteArray(10)) }
        val db = MyFileDB(app, user.id)
        // Only the wav is recorded in the database. The pcm that shares its base name must still
        // be deleted by the clearing.
        db.insert(Records("1", "r1", "2024-05-01 10:00:00", "", 0, 5, wav.path))
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertEquals("2.0kb", setting.text(R.id.cache))
        setting.findViewById<View>(R.id.clearCache).performClick()
        popupView(R.id.okView)!!.performClick()
        assertEquals("0.0kb", setting.text(R.id.cache))
        // Clearing removes the files and the database rows, not only the shown figure.
        assertFalse(wav.exists() || pcm.exists())
        assertTrue(db.selectAllForStatus().isEmpty())

        setting.findViewById<View>(R.id.editPassword).performClick()
        assertEquals(UpdatePasswordActivity::class.java.name, shadowOf(setting).nextStartedActivity.component!!.className)
        setting.findViewById<View>(R.id.privacyAgreement).performClick()
        // The privacy screen is built from the intent the click queued, and its WebView must have
        // loaded Constant.privacy.
        val privacy = Robolectric.buildActivity(PrivacyAgreementShowActivity::class.java, shadowOf(setting).nextStartedActivity).setup().get()
        assertEquals("隐私政策", privacy.findViewById<TextView>(R.id.title_textView).text.toString())
        assertEquals(Constant.privacy, shadowOf(privacy.findViewById<WebView>(R.id.paShow)).lastLoadedUrl)
    }

    /** J08: after two confirmations the account is cancelled: login screen, sessions ended, no account left. */
    @Test
    fun cancelAccount() {
        val user = TestSupport.signIn()
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        setting.findViewById<View>(R.id.logOut).performClick()
        // The first confirmation only opens the second one, so the account must still exist on the
        // server at this point.
        popupView(R.id.okView)!!.performClick()
        assertTrue(Running.backend.users.containsKey(user.phone))
        popupView(R.id.okView)!!.performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(setting).component!!.className)
        assertEquals("账号已注销", ShadowToast.getTextOfLatestToast())
        assertFalse(Running.backend.users.containsKey(user.phone))
        // The sessions map's values are phone numbers, so no session of this user remains.
        assertFalse(Running.backend.sessions.containsValue(user.phone))
        assertEquals(LoginActivity::class.java.name, nextStartOpens())
    }

    /** J28: the screens nothing starts still work: the cashier desk, the relevancy menu, the older Mine tab. */
    @Test
    fun screensNothingStarts() {
        val cashier = Robolectric.buildActivity(CashierDeskActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.app_name) + "收银台", cashier.text(R.id.toolbarTitle))

        val relevancy = Robolectric.buildActivity(RelevancyActivity::class.java).setup().get()
        relevancy.findViewById<View>(R.id.shareView).performClick()
        // The share item opens the list with key 1 and the look item with key 2. These are the
        // same keys that ShareTest's shareList uses for the two lists.
        assertEquals(1L, shadowOf(relevancy).nextStartedActivity.getLongExtra("key", 0))
        relevancy.findViewById<View>(R.id.lookView).performClick()
        assertEquals(2L, shadowOf(relevancy).nextStartedActivity.getLongExtra("key", 0))

        val user = TestSupport.signIn()
        user.fields["name"] = "老版本"
        TestSupport.markPaid(profile.newOrder(user, "1", "1", "wechat")!!)
        val old = Robolectric.buildActivity(OldMineHost::class.java).setup().get()
        TestSupport.waitUntil { old.text(R.id.userName) == "老版本" }
        // The one paid order gives 10 hours, shown in minutes as 10 × 60 = 600.
        assertEquals("剩余分析时长：600分钟", old.text(R.id.leftDuration))
        // With the permission already granted, choosing the album goes straight to picking instead
        // of asking first.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES) // what Android 13+ grants for the album
        old.findViewById<View>(R.id.headPic).performClick()
        popupView(R.id.photoAlbum)!!.performClick()
        assertEquals(TakeHeadPicResultActivity::class.java.name, shadowOf(old).nextStartedActivityForResult.intent.component!!.className)

        // Left before its profile answer arrives, the older tab still stores the whole profile.
        User.qrcode = ""
        // The fragment is destroyed while the lock holds its profile request back. Clearing
        // User.qrcode first means the wait below can only pass on the value stored from that late
        // answer.
        synchronized(profile) { Robolectric.buildActivity(OldMineHost::class.java).setup().destroy() }
        TestSupport.waitUntil { User.qrcode == Running.backend.root + "profile/qrcode/${user.id}.png" }
    }
}
