/*
 * Drives ForgetPasswordActivity against the stub backend. The first test creates an account
 * holding the double-MD5 of "secret1", asks for an SMS code and reads the code the backend
 * recorded for that phone. It then sets "secret2" and follows the LoginActivity intent the screen
 * starts, signing in with the new password until MainActivity opens. The second test marks mobile
 * and Wi-Fi as disconnected and expects the code request to be refused at once, with the button
 * left enabled for another try.
 */
package com.milevex.cloudmanager.user

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.NetworkInfo.DetailedState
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
import com.milevex.cloudmanager.user.forgetpassword.ForgetPasswordActivity
import com.milevex.cloudmanager.user.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import stub.backend.Running

/** J05: resetting a forgotten password with an SMS code on ForgetPasswordActivity. */
@RunWith(RobolectricTestRunner::class)
class ForgetPasswordTest {

    @Test
    fun resetWithTheSmsCodeThenSignInWithTheNewPassword() {
        val phone = TestSupport.newPhone()
        // The stored password is md5 applied twice to the plain text, the same form RegisterTest
        // expects the backend to hold after registering.
        Running.backend.newAccount(phone, "secret1".md5().md5())
        val screen = Robolectric.buildActivity(ForgetPasswordActivity::class.java).setup().get()
        type(screen, R.id.username, phone)
        tap(screen.findViewById(R.id.obtain_code))
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "验证码已发送" }  // the request's answer is shown
        // The code exists only after the request was answered, which the toast wait above ensures;
        // !! fails the test if the backend recorded none for this phone.
        type(screen, R.id.verify_code, Running.backend.accounts.codes[phone]!!)
        type(screen, R.id.new_password, "secret2")
        tap(screen.findViewById(R.id.confirm_button))
        // The screen finishing marks the end of the reset request; the success toast and the next
        // intent are checked only after it.
        TestSupport.waitUntil { screen.isFinishing }
        assertEquals("设置新密码成功", ShadowToast.getTextOfLatestToast())
        val next = nextStarted()!!
        assertEquals(LoginActivity::class.java.name, next.component?.className)

        // The reset screen's own intent is passed on, so LoginActivity starts exactly as the app
        // would start it.
        login(openLogin(next), phone, "secret2")
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun withoutNetworkTheCodeCanBeAskedForAgain() {
        val screen = Robolectric.buildActivity(ForgetPasswordActivity::class.java).setup().get()
        type(screen, R.id.username, TestSupport.newPhone())
        val networks = shadowOf(screen.getSystemService(ConnectivityManager::class.java))
        listOf(ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI).forEach {
            // Arguments are detailed state, network type, subtype 0, available true and state
            // DISCONNECTED; both types are replaced, so no connected network remains.
            networks.setNetworkInfo(it, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, it, 0, true, NetworkInfo.State.DISCONNECTED))
        }
        tap(screen.findViewById(R.id.obtain_code))
        // Checked right after the tap with no polling, so the refusal has to happen synchronously
        // in the click handling.
        assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.findViewById<View>(R.id.obtain_code).isEnabled)
    }
}
