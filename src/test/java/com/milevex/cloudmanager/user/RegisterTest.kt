/*
 * Registers a new phone on RegisterActivity with an SMS code from the stub backend. One screen is
 * used throughout. It requests a code, submits a deliberately wrong code and expects refusal with
 * no user created. It then submits the recorded code and expects success, a LoginActivity start
 * and the password stored in double-MD5 form. submit taps the button and polls until the screen
 * finishes or the spinner leaves VISIBLE.
 */
package com.milevex.cloudmanager.user

import android.view.View
import android.widget.ProgressBar
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.TestSupport
import com.milevex.cloudmanager.common.md5
import com.milevex.cloudmanager.user.AccountScreens.nextStarted
import com.milevex.cloudmanager.user.AccountScreens.tap
import com.milevex.cloudmanager.user.AccountScreens.type
import com.milevex.cloudmanager.user.login.LoginActivity
import com.milevex.cloudmanager.user.register.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stub.backend.Running

/** J04: registering with an SMS code on RegisterActivity. */
@RunWith(RobolectricTestRunner::class)
class RegisterTest {

    @Test
    fun registerWithTheSmsCode() {
        val phone = TestSupport.newPhone()
        val accounts = Running.backend.accounts // (starts the backend before the screen calls it)
        val screen = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        type(screen, R.id.username, phone)
        tap(screen.findViewById(R.id.obtain_code))
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "验证码已发送" }  // the request's answer is shown
        // The code is read only after the toast confirms the backend answered the request.
        val code = accounts.codes[phone]!!

        type(screen, R.id.password, "secret1")
        tap(screen.findViewById(R.id.checkbox))
        // Reversing gives a different code unless it reads the same both ways, in which case an
        // "x" is prefixed: "1234" becomes "4321", "1221" becomes "x1221".
        type(screen, R.id.verify_code, code.reversed().let { if (it == code) "x$it" else it })
        submit(screen)
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast())
        // The refused code must not have created a user.
        assertNull(Running.backend.users[phone])

        type(screen, R.id.verify_code, code)
        submit(screen)
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, nextStarted()?.component?.className)
        assertEquals("secret1".md5().md5(), Running.backend.users[phone]!!.password)
    }

    /**
     * Success finishes the screen while a refusal only hides the spinner, so either one ends the
     * wait.
     */
    private fun submit(screen: RegisterActivity) {
        tap(screen.findViewById(R.id.login))
        TestSupport.waitUntil {
            screen.isFinishing || screen.findViewById<ProgressBar>(R.id.loading).visibility != View.VISIBLE
        }
    }
}
