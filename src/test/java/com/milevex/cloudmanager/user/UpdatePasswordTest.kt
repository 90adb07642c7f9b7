/*
 * Changes the signed-in user's password and then signs in again with it. The account is created
 * with the double-MD5 of "secret1", and the user signs in through LoginActivity so a session is
 * kept. UpdatePasswordActivity then changes the password, and the test follows the LoginActivity
 * intent it starts. Signing in with "secret2" on that intent must reach MainActivity.
 */
package com.milevex.cloudmanager.user

import com.milevex.cloudmanager.TestSupport
import com.milevex.cloudmanager.common.md5
import com.milevex.cloudmanager.ui.MainActivity
import com.milevex.cloudmanager.user.AccountScreens.changePassword
import com.milevex.cloudmanager.user.AccountScreens.login
import com.milevex.cloudmanager.user.AccountScreens.nextStarted
import com.milevex.cloudmanager.user.AccountScreens.openLogin
import com.milevex.cloudmanager.user.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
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
        // The sign-in stores the session that the password change below sends.
        login(openLogin(), phone, "secret1")
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)

        changePassword("secret1", "secret2")
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast())
        // The LoginActivity intent is taken here, after the MainActivity intent was already
        // consumed above.
        val next = nextStarted()!!
        assertEquals(LoginActivity::class.java.name, next.component?.className)

        login(openLogin(next), phone, "secret2")
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
    }
}
