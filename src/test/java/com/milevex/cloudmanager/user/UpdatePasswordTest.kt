package com.milevex.cloudmanager.user

import android.view.View
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.TestSupport
import com.milevex.cloudmanager.common.md5
import com.milevex.cloudmanager.ui.MainActivity
import com.milevex.cloudmanager.user.AccountScreens.login
import com.milevex.cloudmanager.user.AccountScreens.nextStarted
import com.milevex.cloudmanager.user.AccountScreens.openLogin
import com.milevex.cloudmanager.user.AccountScreens.tap
import com.milevex.cloudmanager.user.AccountScreens.type
import com.milevex.cloudmanager.user.login.LoginActivity
import com.milevex.cloudmanager.user.updatepasswrod.UpdatePasswordActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stub.backend.Running

/** J06: changing the password of the signed-in user on UpdatePasswordActivity. */
@RunWith(RobolectricTestRunner::class)
class UpdatePasswordTest {

    @Test
    fun changeWithTheKeptSessionThenSignInWithTheNewPassword() {
        val phone = TestSupport.newPhone()
        Running.backend.newAccount(phone, "secret1".md5().md5())
        login(openLogin(), phone, "secret1")
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)

        val screen = Robolectric.buildActivity(UpdatePasswordActivity::class.java).setup().get()
        type(screen, R.id.oldPassword, "secret1")
        type(screen, R.id.newPassword, "secret2")
        type(screen, R.id.confirmPassword, "secret2")
        tap(screen.findViewById(R.id.complete))
        TestSupport.waitUntil { screen.findViewById<View>(R.id.loading).visibility == View.GONE }
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast())
        val next = nextStarted()!!
        assertEquals(LoginActivity::class.java.name, next.component?.className)

        login(openLogin(next), phone, "secret2")
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
    }
}
