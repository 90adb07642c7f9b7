package com.milevex.cloudmanager.user

import android.content.Intent
import android.view.View
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.TestSupport
import com.milevex.cloudmanager.user.AccountScreens.app
import com.milevex.cloudmanager.user.AccountScreens.nextStarted
import com.milevex.cloudmanager.user.AccountScreens.tap
import com.milevex.cloudmanager.user.AccountScreens.type
import com.milevex.cloudmanager.user.login.LoginActivity
import com.milevex.cloudmanager.user.updatepasswrod.UpdatePasswordActivity
import com.milevex.cloudmanager.utils.SPUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stub.backend.Running

/** J10: a session the backend no longer knows clears the token and opens LoginActivity. */
@RunWith(RobolectricTestRunner::class)
class SessionExpiryTest {

    @Test
    fun expiredSessionLeadsToLogin() {
        TestSupport.signIn()
        Running.backend.sessions.remove(Constant.requestSession.removePrefix("PHPSESSID="))

        val screen = Robolectric.buildActivity(UpdatePasswordActivity::class.java).setup().get()
        type(screen, R.id.oldPassword, "secret1")
        type(screen, R.id.newPassword, "secret2")
        type(screen, R.id.confirmPassword, "secret2")
        tap(screen.findViewById(R.id.complete))
        TestSupport.waitUntil { screen.findViewById<View>(R.id.loading).visibility == View.GONE }

        assertEquals("登录过期,请重新登录", ShadowToast.getTextOfLatestToast())
        assertEquals("", SPUtil[app, "token", "x"])
        assertEquals("", Constant.requestSession)
        val next = nextStarted()!!
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
    }
}
