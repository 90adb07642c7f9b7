/*
 * Tests sign-in on LoginActivity against the stub backend. The success case checks three things:
 * the next started activity is MainActivity, the session token lands in both shared preferences
 * and Constant, and the backend maps that session to the phone. The refusal case runs on a single
 * screen in a fixed order: agree box unticked, empty phone, short password, wrong password. The
 * box is re-ticked before the later steps, so each refusal comes from the check being tested.
 */
package com.milevex.cloudmanager.user

import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.view.View
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.TestSupport
import com.milevex.cloudmanager.common.md5
import com.milevex.cloudmanager.ui.MainActivity
import com.milevex.cloudmanager.user.AccountScreens.app
import com.milevex.cloudmanager.user.AccountScreens.login
import com.milevex.cloudmanager.user.AccountScreens.nextStarted
import com.milevex.cloudmanager.user.AccountScreens.openLogin
import com.milevex.cloudmanager.user.AccountScreens.tap
import com.milevex.cloudmanager.utils.SPUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stub.backend.Running

/** J03: signing in on LoginActivity. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Test
    fun signInKeepsTheSessionAndOpensMain() {
        val phone = TestSupport.newPhone()
        // The returned account supplies the id that the app must save as user_id.
        val account = Running.backend.newAccount(phone, "secret1".md5().md5())
        val screen = openLogin()
        login(screen, phone, "secret1")

        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
        assertTrue(screen.isFinishing)
        // The stored value is read with "" as its default and turned into a String before use.
        val token = SPUtil[app, "token", ""].toString()
        // The token is kept in cookie form, so "PHPSESSID=abc" is looked up in the backend's
        // sessions as "abc", which must map back to this phone.
        assertEquals(phone, Running.backend.sessions[token.removePrefix("PHPSESSID=")])
        assertEquals(token, Constant.requestSession)
        assertEquals(account.id, SPUtil[app, "user_id", ""])
        assertEquals(account.id, Constant.userId)
        assertEquals(phone, SPUtil[app, "username", ""])
    }

    @Test
    fun badInputAndWrongPasswordAreRefused() {
        val phone = TestSupport.newPhone()
        Running.backend.newAccount(phone, "secret1".md5().md5())
        val screen = openLogin()
        val username = screen.findViewById<EditText>(R.id.username)
        val password = screen.findViewById<EditText>(R.id.password)
        val loginButton = screen.findViewById<View>(R.id.login)

        // openLogin leaves the box ticked, so this tap unticks it and the login attempt ends in
        // the alert; the tap below ticks it again.
        tap(screen.findViewById<CheckBox>(R.id.cb_agree))
        login(screen, phone, "secret1")
        assertEquals("请先选中同意隐私政策和服务协议", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        tap(screen.findViewById<CheckBox>(R.id.cb_agree))

        // The empty phone is refused by the form, and the login button is left disabled.
        login(screen, "", "secret1")
        assertEquals(screen.getString(R.string.invalid_username), username.error?.toString())
        assertFalse(loginButton.isEnabled)
        // Typing a valid phone again lets the login tap through. The short password is refused
        // before any request, which is why the spinner is still INVISIBLE.
        login(screen, phone, "12345")
        assertEquals(screen.getString(R.string.invalid_password), password.error?.toString())
        assertEquals(View.INVISIBLE, screen.findViewById<ProgressBar>(R.id.loading).visibility)

        // Only this attempt reaches the backend. The wrong-password answer leaves no activity
        // started and the screen open.
        login(screen, phone, "secret2")
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast())
        assertNull(nextStarted())
        assertFalse(screen.isFinishing)
    }
}
