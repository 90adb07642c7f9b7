/*
 * Tests what happens when a request carries a session the backend has dropped. After
 * TestSupport.signIn, the session id is removed from the backend's map while the app keeps its
 * token. Then a password change is attempted. The app must show the expiry toast, empty both the
 * stored token and Constant.requestSession, and start LoginActivity as a fresh task.
 */
package com.milevex.cloudmanager.user

import android.content.Intent
import com.milevex.cloudmanager.TestSupport
import com.milevex.cloudmanager.user.AccountScreens.app
import com.milevex.cloudmanager.user.AccountScreens.changePassword
import com.milevex.cloudmanager.user.AccountScreens.nextStarted
import com.milevex.cloudmanager.user.login.LoginActivity
import com.milevex.cloudmanager.utils.SPUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stub.backend.Running

/** J10: a session the backend no longer knows clears the token and opens LoginActivity. */
@RunWith(RobolectricTestRunner::class)
class SessionExpiryTest {

    @Test
    fun expiredSessionLeadsToLogin() {
        TestSupport.signIn()
        // Constant.requestSession holds "PHPSESSID=<id>", and the backend keys its sessions by the
        // bare id.
        Running.backend.sessions.remove(Constant.requestSession.removePrefix("PHPSESSID="))

        changePassword("secret1", "secret2")

        assertEquals("登录过期,请重新登录", ShadowToast.getTextOfLatestToast())
        // The default "x" is returned only if no token is stored, so "" shows the token was
        // overwritten with an empty string.
        assertEquals("", SPUtil[app, "token", "x"])
        assertEquals("", Constant.requestSession)
        val next = nextStarted()!!
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // The flags are compared exactly, so any extra flag on the intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
    }
}
