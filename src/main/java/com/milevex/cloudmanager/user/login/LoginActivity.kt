/*
 * Drives the login screen: it wires the username and password fields, the agreement checkbox and
 * the navigation buttons, sends credentials to LoginViewModel, and reacts to that view model's two
 * LiveData streams. Form-state updates enable or disable the login button and set field errors. A
 * successful login result saves the username, an encrypted copy of the password, the user id and
 * the session token, then opens MainActivity. A stored privacy flag is checked on create and on
 * every resume, and the agreement checkbox is ticked once that flag is set.
 */
package com.milevex.cloudmanager.user.login

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.common.DLog
import com.milevex.cloudmanager.common.KeyStoreUtil
import com.milevex.cloudmanager.common.afterTextChanged
import com.milevex.cloudmanager.common.isNetworkAvailable
import com.milevex.cloudmanager.common.remove
import com.milevex.cloudmanager.common.storeStrings
import com.milevex.cloudmanager.ui.MainActivity
import com.milevex.cloudmanager.user.Constant
import com.milevex.cloudmanager.user.LoginType
import com.milevex.cloudmanager.user.data.User
import com.milevex.cloudmanager.version.PrivacyDialog
import com.milevex.cloudmanager.user.forgetpassword.ForgetPasswordActivity
import com.milevex.cloudmanager.user.register.RegisterActivity
import com.milevex.cloudmanager.utils.SPUtil
import com.milevex.cloudmanager.version.PrivacyShowDialog
import com.milevex.cloudmanager.version.utils.ScreenManagerUtil

import java.util.Timer
import java.util.TimerTask

class LoginActivity : AppCompatActivity() {

    /**
     * IV and ENCRYPTED double as the keys read from the map that KeyStoreUtil.encrypt returns and
     * as the entry names written under USER_INFORMATION.
     */
    companion object {
        const val IV = "iv"
        const val ENCRYPTED = "encrypted"
        const val USERNAME = "username"
        const val USER_INFORMATION = "com.milevex.experienceclouduser.account.information"
        const val CIPHER_ALIAS = "com.milevex.experienceclouduser.password.cipher.alias"
    }

    private lateinit var loginViewModel: LoginViewModel
    /**
     * Read only by loginSuccess; this class never reassigns it, so the branch that encrypts and
     * stores the password is the one taken.
     */
    private var loginType = LoginType.UsernameWithPassword

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The connectivity check only shows a toast; the layout still loads, and the login click
        // checks the network again.
        if (!isNetworkAvailable(this)) {
            showToast("请检查网络连接")
        }
        setContentView(R.layout.activity_login)
        supportActionBar?.hide()
        val clearText = findViewById<ImageView>(R.id.clear_text)
        val username = findViewById<AppCompatEditText>(R.id.username)
        val password = findViewById<AppCompatEditText>(R.id.password)
        val login = findViewById<Button>(R.id.login)
        val progressBar = findViewById<ProgressBar>(R.id.loading)
        val userAgreement = findViewById<TextView>(R.id.user_agreement)
        val loginPolicy = findViewById<TextView>(R.id.login_policy)
        val cbAgree = findViewById<CheckBox>(R.id.cb_agree)
        val forgetPassword = findViewById<Button>(R.id.forget_password)
        val register = findViewById<Button>(R.id.register)
        // Prefills the username saved by the last successful login, or an empty field on first
        // launch.
        username.setText(SPUtil[this, "username", ""].toString())
        login.isEnabled = true
        username.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // The clear icon is shown only while the username field has text; clicking it empties
            // the field, which hides the icon again.
            override fun afterTextChanged(s: Editable) {
                try {
                    if (s.toString().isNotEmpty()) {
                        clearText.visibility = View.VISIBLE
                    } else {
                        clearText.visibility = View.GONE
                    }
                } catch (_: Throwable) {
                }
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        clearText.setOnClickListener {
            username.setText("")
        }
        forgetPassword.setOnClickListener {
            startActivity(Intent(this, ForgetPasswordActivity::class.java))
        }
        // Register finishes this activity while forget-password does not, so Back from the
        // forget-password screen returns here.
        register.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
            finish()
        }
        userAgreement.setOnClickListener {
            // Built the same way as the policy dialog below, except for the third constructor
            // argument, which is 1 here and 2 there.
            val userAgreementDialog: PrivacyDialog = PrivacyDialog(this, R.style.MyDialog, 1)
            userAgreementDialog.show()
            userAgreementDialog.setCanceledOnTouchOutside(true)
        }
        login.setOnClickListener {
            // Because isFastClick returns true only when at least 1000 ms have passed, a quicker
            // repeat click goes to the empty branch and is ignored.
            if (!ClickMore.isFastClick) {
            } else {
                if (!cbAgree.isChecked) {
                    showAlertDialog("请先选中同意隐私政策和服务协议")
                    return@setOnClickListener
                }
                if (isNetworkAvailable(this)) {
                    // The credentials are copied into Constant and the spinner is shown before the
                    // request; the loginResult observer hides the spinner again.
                    Constant.user = username.text.toString()
                    Constant.password = password.text.toString()
                    progressBar.visibility = View.VISIBLE
                    loginViewModel.login(username.text.toString(), password.text.toString())
                } else {
                    Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show()
                }
            }
        }
        loginPolicy.setOnClickListener {
            var loginPolicyDialog = PrivacyDialog(this, R.style.MyDialog, 2)
            loginPolicyDialog.show()
            loginPolicyDialog.setCanceledOnTouchOutside(true)
        }
        // Assigned before onCreate returns, so the lateinit field is set before any click listener
        // registered above can run.
        loginViewModel = ViewModelProvider(this, LoginViewModelFactory())
            .get(LoginViewModel::class.java)

        loginViewModel.loginFormState.observe(this, Observer {
            val loginState = it ?: return@Observer

            // disable login button unless both username / password is valid
            login.isEnabled = loginState.isDataValid

            // An invalid form also hides a spinner left visible by a pending login.
            if (!loginState.isDataValid) {
                progressBar.visibility = View.INVISIBLE
            }

            if (loginState.usernameError != null) {
                username.error = getString(loginState.usernameError)
            }
            if (loginState.passwordError != null) {
                password.error = getString(loginState.passwordError)
            }
        })

        loginViewModel.loginResult.observe(this, Observer {
            val loginResult = it ?: return@Observer
            // The error toast and the success branch are checked separately, so one result can
            // trigger both.
            if (loginResult.errorMsg != null) {
                showToast(loginResult.errorMsg)
            }
            progressBar.visibility = View.GONE
            loginResult.success?.let {
                // The username is saved first so the field is prefilled on the next launch.
                SPUtil.put(this, "username", username.text.toString())
                loginSuccess(username.text.toString(), password.text.toString())
                // The user id and token are read only after loginSuccess has stored the encrypted
                // credentials; the id goes to both SPUtil and Constant.
                SPUtil.put(this, "user_id", User.getUserId)
                Constant.userId = User.getUserId
                SPUtil.put(this, "token", Constant.requestSession)
                DLog.log("requestSession stored")
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        })

        // Only username edits are forwarded to the view model here; the password watcher below
        // changes the button itself.
        username.afterTextChanged {
            loginViewModel.loginUsernameChanged(
                username.text.toString()
            )
        }

        password.apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable) {
                    // For example, an 11-character username with a 6-character password enables
                    // and tints the button, while a 10-character username leaves it as it is; this
                    // watcher never disables the button.
                    if (password.length() >= 6 && username.length() >= 11) {
                        login.isEnabled = true
                        login.background.setColorFilter(
                            Color.parseColor("#FF003CFF"),
                            PorterDuff.Mode.DARKEN
                        )
                    }
                }
            })

        }
        // Reads the privacy flag through the SPUtil in version.utils, not the SPUtil used for
        // login data; when the flag is unset, the consent dialog is shown and cannot be dismissed
        // by tapping outside.
        val status = com.milevex.cloudmanager.version.utils.SPUtil.get(this@LoginActivity, "sp_privacy", false) as Boolean
        if (!status) {
            ScreenManagerUtil.getScreenManager().pushActivity(this)
            val dialog = PrivacyShowDialog(this, R.style.MyDialog)
            dialog.show()
            dialog.setCanceledOnTouchOutside(false)
            // Calls onResume by hand so the checkbox is re-evaluated as soon as the consent dialog
            // closes.
            dialog.setOnDismissListener { dialogInterface -> this@LoginActivity.onResume() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Only ticks the checkbox; a false flag leaves the user's current choice unchanged.
        val status = com.milevex.cloudmanager.version.utils.SPUtil.get(this, "sp_privacy", false) as Boolean
        if (status) {
            val agree = findViewById<CheckBox>(R.id.cb_agree)
            agree.isChecked = true
        }
    }
    private fun loginSuccess(username: String, password: String) {
        // For any other login type, the stored iv and encrypted entries are removed instead of
        // written.
        if (loginType != LoginType.UsernameWithPassword) {
            this@LoginActivity.remove(USER_INFORMATION, listOf("iv", "encrypted"))
            return
        }
        val (iv, encrypted) = encrypt(password)
        this@LoginActivity.storeStrings(USER_INFORMATION, listOf(IV to iv, ENCRYPTED to encrypted, USERNAME to username))
    }

    /**
     * Creates the keystore key under CIPHER_ALIAS the first time, then returns the IV and the
     * ciphertext as Base64 strings, in that order.
     */
    private fun encrypt(password: String): Pair<String, String> {
        val keyStoreUtil = KeyStoreUtil.get()
        if (!keyStoreUtil.containsAlias(CIPHER_ALIAS)) {
            keyStoreUtil.generateSecretKey(CIPHER_ALIAS)
        }
        val map = keyStoreUtil.encrypt(password.toByteArray(), CIPHER_ALIAS)
        // A missing map entry falls back to an empty byte array, so this method always returns two
        // strings.
        val iv = keyStoreUtil.encodeBytesToStringUseBase64(map[IV] ?: "".toByteArray())
        val encrypted = keyStoreUtil.encodeBytesToStringUseBase64(map[ENCRYPTED] ?: "".toByteArray())
        return Pair(iv, encrypted)
    }

    fun showAlertDialog(msg: String) {
        val dialog = AlertDialog.Builder(this)
            .setMessage(msg)
            .setCancelable(true)
            .create()
        dialog.show()
        // The dismiss is scheduled 800 ms after show, and the timer cancels itself once the task
        // has run.
        val timer = Timer()
        var timerTask = object : TimerTask() {
            override fun run() {
                dialog!!.dismiss()
                timer.cancel()
            }
        }
        timer.schedule(timerTask, 800)
    }

    /**
     * Being an object, lastClickTime is shared by every LoginActivity instance for the life of the
     * process.
     */
    object ClickMore {
        private var lastClickTime: Long = 0
        private const val MIN_CLICK_DELAY_TIME = 1000
        // true once at least MIN_CLICK_DELAY_TIME ms have passed since the previous call
        val isFastClick: Boolean
            get() {
                var flag = false
                val currentClickTime = System.currentTimeMillis()
                // The first call compares against 0 and returns true. With a previous call at 4500
                // ms, a call at 5000 ms gets 500 < 1000 and returns false, but still moves
                // lastClickTime to 5000, so steady rapid clicking keeps being rejected.
                if (currentClickTime - lastClickTime >= MIN_CLICK_DELAY_TIME)
                    flag = true
                lastClickTime = currentClickTime
                return flag
            }
    }

    private fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        DLog.log("Destroyed LoginActivity")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is reported as handled so it cannot leave the login screen; other keys return false
        // without calling super.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            true
        } else false
    }
}
