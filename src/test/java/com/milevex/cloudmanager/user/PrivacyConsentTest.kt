/*
 * Tests the first-run privacy consent shown over LoginActivity. With consent stored as false, a
 * PrivacyShowDialog appears and the agree box is unticked. tapLink fires the clickable span
 * covering each agreement title. shownPage then checks the PrivacyDialog that opens: its title,
 * the URL it loads from the stub backend, that page's content, and that it closes. Confirming must
 * store consent as true and tick the agree box.
 */
package com.milevex.cloudmanager.user

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.user.AccountScreens.app
import com.milevex.cloudmanager.user.AccountScreens.tap
import com.milevex.cloudmanager.user.login.LoginActivity
import com.milevex.cloudmanager.utils.SPUtil
import com.milevex.cloudmanager.version.PrivacyDialog
import com.milevex.cloudmanager.version.PrivacyShowDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.backend.Running
import java.net.URL

/** J02: the first-run privacy consent on LoginActivity and the agreement pages. */
@RunWith(RobolectricTestRunner::class)
class PrivacyConsentTest {

    /** The page a PrivacyDialog shows: its title, and the page it loads, which the backend serves. */
    private fun shownPage(title: String, route: String) {
        // The latest dialog is the page opened by the preceding tapLink call, so the two are
        // called in pairs.
        val page = ShadowDialog.getLatestDialog() as PrivacyDialog
        assertEquals(title, page.findViewById<TextView>(R.id.privacy_text).text.toString())
        val url = shadowOf(page.findViewById<WebView>(R.id.web_view_container)).lastLoadedUrl
        // The URL is the backend root followed by "share.html#/" and the route, for example root +
        // "share.html#/agreement/policy".
        assertEquals("${Running.backend.root}share.html#/$route", url)
        // The page is fetched over HTTP from the stub backend, and must hold a hidden section with
        // this route as id and the title as heading.
        assertTrue(URL(url).readText().contains("<section id=\"$route\" hidden><h2>$title</h2>"))
        tap(page.findViewById(R.id.close))
        assertFalse(page.isShowing)
    }

    private fun tapLink(consent: PrivacyShowDialog, title: String) {
        val text = consent.findViewById<TextView>(R.id.privacy)
        val spanned = text.text as Spanned
        // Offsets one past the title's first character lie inside the link, so only the span over
        // that title matches; single() fails unless exactly one does. A title at index 20 is
        // probed at 21.
        val at = spanned.indexOf(title) + 1
        spanned.getSpans(at, at, ClickableSpan::class.java).single().onClick(text)
    }

    @Test
    fun consentIsKeptAndTicksTheAgreeBox() {
        // False forces the consent dialog to show when LoginActivity is built.
        SPUtil.put(app, "sp_privacy", false)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val consent = ShadowDialog.getLatestDialog() as PrivacyShowDialog
        assertTrue(consent.isShowing)
        assertFalse(login.findViewById<CheckBox>(R.id.cb_agree).isChecked)

        tapLink(consent, "《用户服务协议》")
        shownPage("用户服务协议", "agreement/index")
        tapLink(consent, "《隐私政策》")
        shownPage("隐私政策", "agreement/policy")

        tap(consent.findViewById(R.id.confirmbtn))
        // The main looper is drained so that work the confirm tap posted (dismissing the dialog,
        // ticking the box) has run before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(consent.isShowing)
        assertEquals(true, SPUtil[app, "sp_privacy", false])
        assertTrue(login.findViewById<CheckBox>(R.id.cb_agree).isChecked)
    }
}
