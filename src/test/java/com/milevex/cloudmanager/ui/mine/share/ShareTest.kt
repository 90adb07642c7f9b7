/*
 * Tests sharing between users against the stub backend. Native graphics mode is needed because the
 * QR codes are really drawn and decoded. Codes reach ScanActivity in two ways: through the album,
 * or as NV21 frames built from a bitmap and fed to the camera's preview callback through its
 * shadow. The server's own code for an account is fetched over HTTP with a session opened straight
 * on the backend, apart from the app's session.
 */
package com.milevex.cloudmanager.ui.mine.share

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.android.origin.media.core.scan.Code
import com.android.origin.media.core.scan.Scan
import com.flyco.tablayout.CommonTabLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.TestSupport
import com.milevex.cloudmanager.TestSupport.waitUntil
import com.milevex.cloudmanager.ui.NullTextToast
import com.milevex.cloudmanager.ui.files.DataFragment
import com.milevex.cloudmanager.ui.manager.ZebraTabLayoutInstance
import com.milevex.cloudmanager.ui.manager.view.tablayout.ZebraTabLayout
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stub.backend.Account
import stub.backend.Running
import java.io.File
import java.net.URL

/** Sharing data between users (issue 7). QR codes must really be drawn and read: native graphics. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [NullTextToast::class])
class ShareTest {
    private val backend get() = Running.backend
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Creates and names the account on the backend directly, not through the app.
     */
    private fun user(name: String): Account =
        backend.newAccount(TestSupport.newPhone(), "").also { it.fields["name"] = name }

    private fun shareList(key: Long) = Robolectric.buildActivity(
        ShareAndLookActivity::class.java, Intent(app, ShareAndLookActivity::class.java).putExtra("key", key)
    ).setup().get()

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out, and the !!
     * then throws.
     */
    private fun RecyclerView.row(i: Int): View = findViewHolderForAdapterPosition(i)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** One finger drag up the list (what makes the next page load). */
    private fun dragUp(list: View) {
        // The finger goes down 5 px above the bottom and moves up in ten steps 16 ms apart. For a
        // list 1000 px high, it goes down at 995 and each step moves (995 − 5) / 10 = 99 px,
        // ending at 5 px.
        val t = SystemClock.uptimeMillis()
        val x = list.width / 2f
        val bottom = list.height - 5f
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bottom, 0))
        for (i in 1..10) list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, bottom - i * (bottom - 5f) / 10, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 5f, 0))
    }

    private fun qrText(bitmap: Bitmap): String? {
        // The ARGB pixels are given to ZXing as they are.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        // The pure-barcode hint is tried first, then try-harder. Each decode failure throws and
        // becomes null, and firstNotNullOfOrNull returns the first text that decodes.
        return listOf(mapOf(DecodeHintType.PURE_BARCODE to true), mapOf(DecodeHintType.TRY_HARDER to true)).firstNotNullOfOrNull {
            try {
                QRCodeReader().decode(image, it).text
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Returns null when the view holds no bitmap drawable yet.
     */
    private fun qrText(view: ImageView): String? = (view.drawable as? BitmapDrawable)?.bitmap?.let { qrText(it) }

    /** The QR picture the server gives account as its own code (user/information's qrcode). */
    private fun servedCode(account: Account): Bitmap {
        // The token header carries PHPSESSID=<id>, the same name=value form as the app's request
        // session. The JSON answer's data.qrcode gives the URL of the picture.
        val session = "PHPSESSID=" + backend.openSession(account)
        val info = (URL(backend.url + "user/information").openConnection()).apply { setRequestProperty("token", session) }
            .getInputStream().use { JSONObject.parseObject(String(it.readBytes())) }
        val bytes = URL(info.getJSONObject("data").getString("qrcode")).openStream().use { it.readBytes() }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /** An NV21 camera frame (width x height) seeing picture in its middle, turned by degrees. */
    private fun frame(picture: Bitmap, width: Int, height: Int, degrees: Double = 0.0): ByteArray {
        // NV21 puts a full-size luma plane before half as many chroma bytes, so width × height × 3
        // / 2. Filling with 128 leaves the chroma neutral, and only the luma plane is written
        // below.
        val data = ByteArray(width * height * 3 / 2) { 128.toByte() }
        val cos = Math.cos(Math.toRadians(degrees))
        val sin = Math.sin(Math.toRadians(degrees))
        for (y in 0 until height) for (x in 0 until width) {
            // Each frame pixel is measured from the frame's centre, turned by degrees and moved to
            // the picture's centre to find the picture pixel it sees.
            val dx = x - width / 2 + 0.5
            val dy = y - height / 2 + 0.5
            val u = Math.floor(cos * dx + sin * dy + picture.width / 2).toInt()
            val v = Math.floor(-sin * dx + cos * dy + picture.height / 2).toInt()
            // Points outside the picture get -1, all bits set, which is white: (255 + 255 + 255) /
            // 3 = 255. A black pixel gives 0.
            val c = if (u in 0 until picture.width && v in 0 until picture.height) picture.getPixel(u, v) else -1
            data[y * width + x] = (((c shr 16 and 0xff) + (c shr 8 and 0xff) + (c and 0xff)) / 3).toByte()
        }
        return data
    }

    /**
     * Shows picture to the camera as a hand does: straight, then a little turned, until the screen
     * reacts (ZXing misses some pristine codes head-on).
     */
    private fun showToCamera(scan: ScanActivity, picture: Bitmap) {
        val camera = camera(scan)
        val size = camera.parameters.previewSize
        // The loop stops at the first reaction: finishing means the code was accepted, and a popup
        // means it was refused. No later frame reaches a screen that has already answered.
        for (degrees in listOf(0.0, 7.0, 15.0)) {
            if (scan.isFinishing || shadowOf(app).latestPopupWindow?.isShowing == true) return
            shadowOf(camera).invokePreviewCallback(frame(picture, size.width, size.height, degrees))
        }
    }

    /**
     * Reads the private camera field of Scan by reflection. If the field were renamed, this would
     * throw NoSuchFieldException.
     */
    private fun camera(scan: ScanActivity): Camera =
        Scan::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(scan.scanUtil) as Camera

    /** J29: the users I share with, page by page; removing one. */
    @Test
    fun sharedUsersComePageByPageAndOneIsRemoved() {
        val me = TestSupport.signIn()
        // 21 users are shared with, one more than a page, so the last needs a second load. The
        // newest comes first, so row 0 is the 21st user.
        val others = (1..21).map { user("同事$it").also { u -> backend.sharing.share(me.id, u.id) } }
        backend.sharing.share(user("别人").id, me.id) // shares with me: not in this list

        val screen = shareList(1)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter!!.itemCount == 20 }
        assertEquals("我分享的用户", screen.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        assertEquals("同事21", list.row(0).text(R.id.name))
        assertEquals(others[20].phone, list.row(0).text(R.id.phone))

        // The drag is repeated inside the poll until the second page has arrived.
        waitUntil { dragUp(list); list.adapter!!.itemCount == 21 }
        val last = list.row(20)
        // The 21st row shows 21 in mainId and holds the first user created.
        assertEquals("21", last.text(R.id.mainId))
        assertEquals("同事1", last.text(R.id.name))

        assertEquals("取消分享", last.text(R.id.buttonView))
        last.findViewById<View>(R.id.buttonView).performClick()
        waitUntil { toast() == "操作成功" && list.adapter!!.itemCount == 20 }
        // Only that one share is removed; the others stay.
        assertFalse(backend.sharing.shared(me.id, others[0].id))
        assertTrue(backend.sharing.shared(me.id, others[1].id))
    }

    /** J30: the users who share with me; a row opens that user's recordings and data; I stop looking. */
    @Test
    fun aSharingUserOpensTheirRecordingsAndData() {
        val me = TestSupport.signIn()
        val lei = user("李雷")
        backend.sharing.share(lei.id, me.id)
        backend.records.create(lei.id, "LEI_0001.wav", System.currentTimeMillis())
        // My own recording must not show among Lei's files.
        backend.records.create(me.id, "MINE_0001.wav", System.currentTimeMillis())

        val screen = shareList(2)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter!!.itemCount == 1 }
        val row = list.row(0)
        assertEquals("李雷", row.text(R.id.name))

        row.findViewById<View>(R.id.constraintView).performClick()
        ZebraTabLayoutInstance.set(ZebraTabLayout(app)) // the main screen's bar, under every screen in the app
        val opened = shadowOf(screen).nextStartedActivity
        val other = Robolectric.buildActivity(OtherUserDataActivity::class.java, opened).setup().get()
        assertEquals("李雷", other.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        val files = other.findViewById<RecyclerView>(R.id.recycler)
        waitUntil { files.adapter!!.itemCount == 1 }
        assertEquals("LEI_0001.wav", files.row(0).text(R.id.fileName))
        assertEquals("未上传", files.row(0).text(R.id.fileState))

        // The tab layout's first child holds the tab views, and index 1 is the second tab.
        val tabs = other.findViewById<CommonTabLayout>(R.id.tabLayout).getChildAt(0) as LinearLayout
        tabs.getChildAt(1).performClick()
        // Runs the tab switch's pending transaction, so that the fragment can be found at once.
        other.supportFragmentManager.executePendingTransactions()
        val data = other.supportFragmentManager.findFragmentById(R.id.fragmentContent)
        assertTrue(data is DataFragment)
        assertEquals(lei.id, data!!.requireArguments().getString("id"))

        assertEquals("不再查看", row.text(R.id.buttonView))
        row.findViewById<View>(R.id.buttonView).performClick()
        // Stopping looking empties the list, shows the empty view and takes away my right to read
        // Lei's data on the server.
        waitUntil { toast() == "操作成功" && list.adapter!!.itemCount == 0 }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.emptyView).visibility)
        assertFalse(backend.records.mayRead(me, lei.id))
    }

    /** J31: the menu's search finds users; already-shared ones show as such; sharing with another. */
    @Test
    fun searchAUserAndShare() {
        val me = TestSupport.signIn()
        val shared = user("韩梅")
        val other = user("韩梅梅")
        user("王五")
        backend.sharing.share(me.id, shared.id)

        val screen = shareList(1)
        screen.findViewById<View>(R.id.windowsAlert).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.popSearch).performClick()
        // The search is a new popup, so latestPopupWindow is read again after the menu's item is
        // clicked.
        val search = shadowOf(app).latestPopupWindow.contentView
        search.findViewById<TextView>(R.id.editView).text = "韩梅"
        search.findViewById<View>(R.id.searchView).performClick()
        val found = search.findViewById<RecyclerView>(R.id.searchList)
        // The query matches both 韩梅 and 韩梅梅 but not 王五. Their order is not assumed, so the rows
        // are found by name.
        waitUntil { found.adapter!!.itemCount == 2 }
        val names = (0..1).map { found.row(it).text(R.id.nameView) }
        val sharedRow = found.row(names.indexOf("韩梅"))
        val otherRow = found.row(names.indexOf("韩梅梅"))
        assertEquals(View.VISIBLE, sharedRow.findViewById<View>(R.id.shareOk).visibility)
        assertEquals(View.GONE, sharedRow.findViewById<View>(R.id.searchView).visibility)
        assertEquals(View.GONE, otherRow.findViewById<View>(R.id.shareOk).visibility)

        otherRow.findViewById<View>(R.id.searchView).performClick()
        waitUntil { toast() == "分享成功" && backend.sharing.shared(me.id, other.id) }
        // After sharing, both found rows show as shared.
        waitUntil { (0..1).all { found.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<View>(R.id.shareOk)?.visibility == View.VISIBLE } }
    }

    /** J32: my QR code: the code made on the device at once, then the server's code naming me. */
    @Test
    fun myCodeIsTheServersCodeOfMe() {
        val me = TestSupport.signIn()
        me.fields["name"] = "张三"
        // Only create() runs at first, so the code checked next is the one made on the device
        // before any request. The later lifecycle steps let the server's answer replace it.
        val controller = Robolectric.buildActivity(
            ShareCodeActivity::class.java, Intent(app, ShareCodeActivity::class.java).putExtra("toolbar", true) // as Mine opens it
        ).create()
        val code = controller.get().findViewById<ImageView>(R.id.codeView)
        assertEquals("https://www.share-code.example/", qrText(code))

        val screen = controller.start().resume().visible().get()
        waitUntil { screen.findViewById<TextView>(R.id.nameView).text.toString() == "张三" }
        assertEquals("我的二维码", screen.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        // The server's code is JSON naming me by user_id, with the key field checked just below.
        waitUntil { qrText(code)?.let { JSONObject.parseObject(it) }?.getString("user_id") == me.id }
        assertEquals("yundianzhang", JSONObject.parseObject(qrText(code)).getString("key"))
    }

    /** J33: the camera reads another user's code; confirming shares my data with them. */
    @Test
    fun scanningAUsersCodeAndConfirmingShares() {
        val zhang = user("张三")
        // servedCode uses a session of its own, so fetching Zhang's code before signing in leaves
        // the app's session as mine.
        val code = servedCode(zhang)
        val me = TestSupport.signIn()

        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        showToCamera(scan, code)
        val next = shadowOf(scan).nextStartedActivity
        // Accepting a code starts the confirmation screen and finishes the scanner.
        assertEquals(AffirmShareActivity::class.java.name, next.component!!.className)
        assertTrue(scan.isFinishing)

        val affirm = Robolectric.buildActivity(AffirmShareActivity::class.java, next).setup().get()
        waitUntil { affirm.findViewById<TextView>(R.id.nameView).text.toString() == "张三" }
        assertEquals(zhang.phone, affirm.findViewById<TextView>(R.id.phoneView).text.toString())
        affirm.findViewById<View>(R.id.shareView).performClick()
        waitUntil { affirm.isFinishing }
        // Confirming finishes the screen with a success toast and records the share on the server.
        assertEquals("分享成功", toast())
        assertTrue(backend.sharing.shared(me.id, zhang.id))
    }

    /** ScanActivity refuses codes that are not the app's: from the album (my device-made code) and from the camera. */
    @Test
    fun codesThatAreNotTheAppsAreRefused() {
        TestSupport.signIn()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES) // what Android 13+ grants for pictures
        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup().get()

        val file = File(app.cacheDir, "code.png")
        // This is the same content as the code ShareCodeActivity makes on the device.
        file.outputStream().use { Code.createImage("https://www.share-code.example/", 400, 400).compress(Bitmap.CompressFormat.PNG, 100, it) }
        scan.findViewById<View>(R.id.imageView).performClick()
        // Idling runs the click's posted work, so the album request has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val pick = shadowOf(scan).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The picked file is handed back as the album's result. Refusing it shows a popup whose
        // first child carries the failure text.
        shadowOf(scan).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        assertEquals("扫描失败", (popup.contentView as LinearLayout).getChildAt(0).let { (it as TextView).text.toString() })
        popup.contentView.findViewById<View>(R.id.dismiss).performClick()
        assertFalse(popup.isShowing)

        // This code is JSON, but its key is not the app's, so the camera must refuse it too.
        showToCamera(scan, Code.createImage(JSONObject().fluentPut("key", "other").fluentPut("user_id", "1").toJSONString(), 400, 400))
        // The identity check makes sure this is a new popup, not the one dismissed above.
        assertTrue(shadowOf(app).latestPopupWindow.let { it !== popup && it.isShowing })
        assertTrue(generateSequence { shadowOf(scan).nextStartedActivity }.none { it.component?.className == AffirmShareActivity::class.java.name })
        assertFalse(scan.isFinishing)
    }
}
