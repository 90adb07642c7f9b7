/*
 * Checks where LunchActivity sends the user, depending on whether a token is saved in shared
 * preferences. Each test builds the activity through launch(), which polls until an activity start
 * is recorded, and then inspects that intent. With no token, LoginActivity opens and its login
 * button shows. With a token, MainActivity opens and the same string ends up in
 * Constant.requestSession. The token is written before launch() so that it is already stored when
 * LunchActivity is built.
 */
package com.milevex.cloudmanager.ui.start

import android.content.Intent
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.TestSupport
import com.milevex.cloudmanager.ui.MainActivity
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.login.LoginActivity
import com.milevex.cloudmanager.utils.SPUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J01: LunchActivity routes by the saved token. */
@RunWith(RobolectricTestRunner::class)
class LaunchRoutingTest {

    private fun launch(): Intent {
        val activity = Robolectric.buildActivity(LunchActivity::class.java).setup().get()
        var next: Intent? = null
        // Robolectric's nextStartedActivity removes the intent from its queue when read, so it is
        // captured inside the poll; reading it again afterwards would give null.
        TestSupport.waitUntil { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    @Test
    fun withoutTokenTheLoginScreenShows() {
        val next = launch()
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        // isShown is true only if the view and every parent are visible, so this also proves the
        // login screen itself came up.
        assertTrue(login.findViewById<View>(R.id.login).isShown)
    }

    @Test
    fun withTokenTheSessionIsSetAndMainOpens() {
        SPUtil.put(RuntimeEnvironment.getApplication(), "token", "PHPSESSID=abc")
        val next = launch()
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals("PHPSESSID=abc", Constant.requestSession)
    }
}
